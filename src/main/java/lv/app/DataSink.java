/*
 * Callback contract for views that show a chosen entry and respond to connecting and
 * disconnecting.
 */
package lv.app;

import lv.broker.DataBrokerQueryInterface;
import lv.jndi.UserProps;
import lv.ldap.Entry;

public interface DataSink
{
	public void displayEntry( Entry e, DataBrokerQueryInterface broker, UserProps props );
    public boolean canCreateEntry();
	public void disconnect();
	public void connect();

}
