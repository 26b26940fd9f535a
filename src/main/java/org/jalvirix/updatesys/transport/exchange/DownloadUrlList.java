/*
 * A distinct list type for DownloadMirror entries, adding nothing to ArrayList.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.ArrayList;

public class DownloadUrlList extends ArrayList<DownloadMirror> {
}
