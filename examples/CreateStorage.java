import org.dradavia.core.domain.javadb.install.JavaDBDomainInstaller;
import org.dradavia.core.domain.javadb.install.JavaDBDomainStorageInstaller;

/**
 * Example: creates an embedded JavaDB domain storage holding one domain, its owner and one user of
 * each kind, all with the given password. Run from the project folder after the build:
 *
 *   java -cp "lib/*" examples/CreateStorage.java <database path> <domain> <password>
 */
public class CreateStorage {
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: CreateStorage <database path> <domain> <password>");
			System.exit(1);
		}
		String database = args[0], domain = args[1], password = args[2];
		new JavaDBDomainStorageInstaller(database, password).install("lib/domain-routines.jar");
		JavaDBDomainInstaller installer = new JavaDBDomainInstaller(database, password);
		installer.installDomain(domain, "owner", password);
		installer.addDomainAdminUser(domain, "admin", password);
		installer.addDomainManageUser(domain, "manager", password);
		installer.addDomainAuthUser(domain, "auth", password);
		installer.addDomainReadUser(domain, "reader", password);
		System.out.println("Storage " + database + " holds " + domain + " with the users owner, admin, manager, auth and reader,");
		System.out.println("and the storage administrator " + JavaDBDomainStorageInstaller.ADMIN_USER + ".");
	}
}
