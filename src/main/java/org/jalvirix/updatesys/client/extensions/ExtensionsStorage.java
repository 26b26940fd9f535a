/*
 * Stores three lists of extension ids: installed, requested for install and requested for removal.
 */
package org.jalvirix.updatesys.client.extensions;

public interface ExtensionsStorage {

    String[] getInstalled();

    void setInstalled(String[] ids);

    String[] getRequestedInstalls();

    void setRequestedInstalls(String[] ids);

    String[] getRequestedUninstalls();

    void setRequestedUninstalls(String[] ids);
}
