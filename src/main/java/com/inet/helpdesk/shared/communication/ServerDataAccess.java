package com.inet.helpdesk.shared.communication;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * The data of the server that the desktop client reads after it signed in: its settings, the mail accounts, the list
 * of the open orders and files of the server's data directory.
 */
public interface ServerDataAccess
{
    /**
     * @return the settings of the client: licence, features, options and texts of the server
     * @throws IOException if they can not be read
     */
    Properties getClientSettings() throws IOException;

    /**
     * @return the mail accounts a ticket may be answered from, sorted by name: counter, address, category path, name,
     *         account, 1 if the account has an error else 0
     * @throws IOException if they can not be read
     */
    List<Object[]> getMailAccounts() throws IOException;

    /**
     * @return the open orders (tickets): ticket id, bundle id, status, resource id, owner id, subject
     * @throws IOException if they can not be read
     */
    List<Object[]> getOpenOrders() throws IOException;

    /**
     * @param fileName the name of a file in the data directory of the server, relative to it
     * @return the content of the file
     * @throws IOException if the file can not be read or is not in the data directory
     */
    byte[] getFile( String fileName ) throws IOException;
}
