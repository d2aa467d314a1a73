// Stand-in Active Directory for a by-hand run of the AD user service (melrelix.user.service=AD):
// the UnboundID in-memory LDAP server (Maven Central) on 127.0.0.1, without schema checks so that
// it holds AD's attributes, loaded from directory.ldif beside this file. Run with the SDK's jar:
//   java -cp ~/.m2/repository/com/unboundid/unboundid-ldapsdk/7.0.6/unboundid-ldapsdk-7.0.6.jar \
//        stubs/ad/ADDirectory.java [port (3891)] [ldif (stubs/ad/directory.ldif)]
// It serves until killed.
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

public class ADDirectory
{
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3891;
		String ldif = args.length > 1 ? args[1] : "stubs/ad/directory.ldif";
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=melrelix,dc=test");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, ldif);
		directory.startListening();
		System.out.println("AD stand-in listening on ldap://127.0.0.1:" + port);
	}
}
