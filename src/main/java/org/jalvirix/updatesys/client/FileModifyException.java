/*
 * A checked exception that carries no message or cause of its own.
 */
package org.jalvirix.updatesys.client;

public class FileModifyException extends Exception {
}
