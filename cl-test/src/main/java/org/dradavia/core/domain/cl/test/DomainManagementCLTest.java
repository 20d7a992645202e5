/*
 * Runs an end-to-end test of the DomainManage command-line tool against a freshly installed JavaDB
 * (Derby) domain store named on the command line. main reads -database and -routines into static
 * fields, init installs the storage and the domain users, and run then drives a long ordered
 * script of positive and then negative commands through runProcess. runProcess redirects
 * System.err into a shared buffer, prefixes each command with the domain, database and login
 * options from setUpArgs, and calls DomainManage.execute. It judges the outcome only from what was
 * written to stderr. Each step depends on database state left by the steps before it, and cleanUp
 * removes the remaining nodes from main's finally block and again from a shutdown hook.
 */
package org.dradavia.core.domain.cl.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.dradavia.core.domain.cl.DomainManage;
import org.dradavia.core.domain.javadb.install.JavaDBDomainInstaller;
import org.dradavia.core.domain.javadb.install.JavaDBDomainStorageInstaller;
import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFUtil;
import org.dradavia.core.oal.security.DOFPermission;

/**
 * Keeps the test script in instance methods and the argument building, stderr capture and message
 * matching in static methods. The statics share the database name, URL and error buffer through
 * static fields across every command run.
 */
public class DomainManagementCLTest {

	/**
	 * JDBC URL passed to every DomainManage call through setUpArgs. It stays null until init
	 * builds it from DBNAME, so a command built before init gets a null element in the --url slot.
	 */
	private static String DATABASEURL								= null;
	/**
	 * Database name from the -database option. It is used by both installers, in the Derby URL and
	 * as the --db argument of each command.
	 */
	private static String DBNAME									= null;
	/**
	 * File name of the routines jar from the -routines option. It is appended to routinesDir when
	 * the storage is installed.
	 */
	private static String ROUTINESJAR								= null;

	/**
	 * Login sent with every command unless the last test argument is BAD. It is the same name and
	 * password that installDomainStorage passes to installDomain.
	 */
	private static final String DATABASEUSER                        = "test";
	private static final String DATABASEPASSWORD                    = "test";

	/**
	 * Login sent when a command ends with BAD. It matches the pair given to addDomainReadUser, and
	 * the access-denied negative test expects this user to be refused when it adds a node.
	 */
	private static final String BAD_DATABASEUSER					= "test_reader";
	private static final String BAD_DATABASEPASSWORD				= "test_reader";
	
	/**
	 * Permission group IDs passed to --pgid as decimal text. The negative tests grant in pgid 1
	 * and then revoke in pgid 3 to get the matching does-not-contain message.
	 */
	private static final int pGID									= 1;
	private static final int pGID2									= 2;
	private static final int pGID3									= 3;
	
	/**
	 * Secret types passed to clear --secret. The step messages pair type 1 with the hex key
	 * credentials and type 2 with password, file and format credentials, and the same entries are
	 * later cleared with the words key and password.
	 */
	private static final int	credentialType1						= 1;
	private static final int	credentialType2						= 2;
	
	// Domain and nodes used in the tests
	private static final DOFObjectID.Domain domainID				= DOFObjectID.Domain.create("[6:testing.dradavia.org]");

	/**
	 * Authentication nodes. The first is used for the single-node steps, and the other two are
	 * paired in the multi-node steps.
	 */
	private static final DOFObjectID.Authentication authenticationNodeID	= DOFObjectID.Authentication.create("[3:aNode@testing.dradavia.org]");
	private static final DOFObjectID.Authentication authenticationNodeID2	= DOFObjectID.Authentication.create("[3:aNode2@testing.dradavia.org]");
	private static final DOFObjectID.Authentication authenticationNodeID3	= DOFObjectID.Authentication.create("[3:aNode3@testing.dradavia.org]");
	
	/**
	 * Secure group nodes. sNode4 is added and removed in the mixed three-type steps and takes the
	 * all-scopes grants.
	 */
	private static final DOFObjectID.Authentication secureGroupNodeID	= DOFObjectID.Authentication.create("[3:sNode@testing.dradavia.org]");
	private static final DOFObjectID.Authentication secureGroupNodeID2	= DOFObjectID.Authentication.create("[3:sNode2@testing.dradavia.org]");
	private static final DOFObjectID.Authentication secureGroupNodeID3	= DOFObjectID.Authentication.create("[3:sNode3@testing.dradavia.org]");
	private static final DOFObjectID.Authentication secureGroupNodeID4	= DOFObjectID.Authentication.create("[3:sNode4@testing.dradavia.org]");
	
	/**
	 * Remote domain nodes. rNode is also the main domain node in the negative tests, where it is
	 * absent at first and is added later to reach the setdomain and cleardomain errors.
	 */
	private static final DOFObjectID.Authentication remoteNodeID	= DOFObjectID.Authentication.create("[3:rNode@testing.dradavia.org]");
	private static final DOFObjectID.Authentication remoteNodeID2	= DOFObjectID.Authentication.create("[3:rNode2@testing.dradavia.org]");
	private static final DOFObjectID.Authentication remoteNodeID3	= DOFObjectID.Authentication.create("[3:rNode3@testing.dradavia.org]");
	private static final DOFObjectID.Authentication remoteNodeID4	= DOFObjectID.Authentication.create("[3:rNode4@testing.dradavia.org]");

	/**
	 * Authentication node used as the local node in setdomain. It is added in the mixed three-type
	 * step and added again in the negative tests before the initiator check.
	 */
	private static final DOFObjectID.Authentication localNodeID		= DOFObjectID.Authentication.create("[3:lNode@testing.dradavia.org]");
	
	//Various Nodes used in Export Tests
	private static final DOFObjectID.Authentication exportANodeID4	= DOFObjectID.Authentication.create("[3:aNode4@testing.dradavia.org]");
	/**
	 * No add command here creates these IDs; the import step is the only earlier step that can
	 * supply them. The export and all-scopes grant steps rely on them being present, while the
	 * negative setdomain step expects rNode5 to be gone after the final wildcard remove.
	 */
	private static final DOFObjectID.Authentication exportSGNodeID5	= DOFObjectID.Authentication.create("[3:sNode5@testing.dradavia.org]");
	private static final DOFObjectID.Authentication exportRNodeID5	= DOFObjectID.Authentication.create("[3:rNode5@testing.dradavia.org]");
	private static final DOFObjectID.Authentication exportLNodeID2	= DOFObjectID.Authentication.create("[3:lNode2@testing.dradavia.org]");
	
	// The many different ways to supply a permission
	private String permissionHex					= DOFUtil.bytesToHexString(new DOFPermission.Provider().getBytes());
	/**
	 * Hex text of the encoded bytes of three different DOFPermission objects, computed when the
	 * instance is built. The first is used for single grants, and the others join it in the
	 * multi-permission and wildcard grants.
	 */
	private String permissionHex2					= DOFUtil.bytesToHexString(new DOFPermission.Requestor().getBytes());
	private String permissionHex3					= DOFUtil.bytesToHexString(new DOFPermission.ActAsAny().getBytes());
	
	/**
	 * Permission and credential file names are relative. Each use prefixes them with workingDir,
	 * so the files must sit in the directory the test is started from.
	 */
	private String permissionFileURL  				= "a.perm";
	private String permissionFileURL2 				= "a2.perm";
	
	/**
	 * Text forms of permissions accepted by --permission, granted and revoked in the same pattern
	 * as the hex and file forms.
	 */
	private String	permissionFormat           		= "<1:*;*;*;*>";
	private String	permissionFormat2       		= "<5:*>";
	private String	permissionFormat3       		= "<128>";
	
	/**
	 * permissionFormat with its leading angle bracket and type prefix removed. It is used to get
	 * the invalid-permission-format message.
	 */
	private String badPermissionFormat				= "*;*;*;*>";
	
	// The many different ways to supply credentials
	private String credentialsHexAuth			= DOFUtil.bytesToHexString(DOFCredentials.Key.create(authenticationNodeID, 
																			DOFAuthenticator.createSessionKey()).getBytes());
	
	/**
	 * Each hex credential wraps a session key made by DOFAuthenticator.createSessionKey when the
	 * instance is built, so the values change on every run. The two fields for the same node hold
	 * different keys, which lets one set command store both.
	 */
	private String credentialsHexAuth2			= DOFUtil.bytesToHexString(DOFCredentials.Key.create(authenticationNodeID, 
																			DOFAuthenticator.createSessionKey()).getBytes());
	
	private String credentialsHexDomain			= DOFUtil.bytesToHexString(DOFCredentials.Key.create(remoteNodeID, 
																			DOFAuthenticator.createSessionKey()).getBytes());

	private String credentialsHexDomain2		= DOFUtil.bytesToHexString(DOFCredentials.Key.create(remoteNodeID, 
																			DOFAuthenticator.createSessionKey()).getBytes());

	private String credentialsHexGroup			= DOFUtil.bytesToHexString(DOFCredentials.Key.create(secureGroupNodeID, 
																			DOFAuthenticator.createSessionKey()).getBytes());

	private String credentialsHexGroup2			= DOFUtil.bytesToHexString(DOFCredentials.Key.create(secureGroupNodeID, 
																			DOFAuthenticator.createSessionKey()).getBytes());

	
	/**
	 * Credential file names, two per node kind. The file-based set steps use them one at a time
	 * and then in pairs.
	 */
	private String credentialsAuthFileURL  			= "a.cred";
	private String credentialsAuth2FileURL 			= "a2.cred";

	private String credentialsGroupFileURL 			= "g.cred";
	private String credentialsGroup2FileURL			= "g2.cred";

	private String credentialsDomainFileURL			= "d.cred";
	private String credentialsDomain2FileURL		= "d2.cred";
	
	/**
	 * Text credentials in pairs naming the same node: the first has type 2 and a password, the
	 * second has type 1 and a braced hex value. This matches the type numbers the later clear
	 * steps use.
	 */
	private String	credentialsAuthFormat         	= "<2:[3:aNode@testing.dradavia.org];myPassword72>";
	private String	credentialsAuthFormat2        	= "<1:[3:aNode@testing.dradavia.org];{0000000000000000000000000000000000000000000000000000000000000000}>";

	private String	credentialsGroupFormat        	= "<2:[3:sNode@testing.dradavia.org];myPassword72>";
	private String	credentialsGroupFormat2        	= "<1:[3:sNode@testing.dradavia.org];{0000000000000000000000000000000000000000000000000000000000000000}>";

	private String	credentialsDomainFormat        	= "<2:[3:rNode@testing.dradavia.org];myPassword72>";
	private String	credentialsDomainFormat2        = "<1:[3:rNode@testing.dradavia.org];{0000000000000000000000000000000000000000000000000000000000000000}>";
	
	/**
	 * credentialsAuthFormat without its opening angle bracket and type prefix. The negative test
	 * passes it to set to get the invalid-credentials-format message.
	 */
	private String  badCredentialsFormat			= "[3:aNode@testing.dradavia.org];myPassword72>";
	
	// The secret argument
	private String	secretFormat          			= "2:mypass";
	/**
	 * Secret argument forms: either a type number or the word password or key comes before the
	 * colon, and the value is plain text or a braced hex string. secretFormat2 is also passed to
	 * clear, where the negative test expects it to be rejected.
	 */
	private String	secretFormat2          			= "1:{0000000000000000000000000000000000000000000000000000000000000000}";
	
	private String	secretFormatTypeStr          	= "password:mypass";
	private String	secretFormatTypeStr2          	= "key:{0000000000000000000000000000000000000000000000000000000000000000}";
	private String	secretFormatPswdHex	 			= "password:{D4AF0D93FED8F676D86F98377251EA628A0229176ABA0294F2F92B0B3EF15A8625447325C0EA020280473044BB5DC361B5623DEE41BD51E12694ED66B1C111CA792C8E387A2A45BAA5091BC43171707A0213C939BE5E4E9C366F3EB1C6648167BB2523D2CE408B6B6765E84C567AF8DF083118723C79042C73F88F2C103B4C546C71CB8666F496D4956B9CC5899B01935622BC5AF73AF29F6E8B190EF429E977BA8042290232869B14A4F6D239706D0325F9385253E58535915F265CFDD568BD}";
	
	// Group configurations
	private String	groupConfigFormat				= "<5;64;50;{026001030101C9}>";
	/**
	 * groupConfigFormat without its opening angle bracket and first field. It is used to get the
	 * invalid-group-config message.
	 */
	private String	badGroupConfigFormat			= "64;50;{026001030101C9}>";
	
	// Import and export files and locations plus their working directories
	private String  importFile						= "import.node";
	/**
	 * Import and export file names, appended to workingDir. Every export step writes the same
	 * output file and passes --force.
	 */
	private String  importFile2						= "import2.node";
	private String	exportFile						= "output.node";
	
	/**
	 * File with an empty path. Its canonical path resolves against the process working directory,
	 * which init uses as the base for all test files.
	 */
	private File	currentDir						= new File("");
	
	/**
	 * Ends with a separator after init, so file names can be appended directly.
	 */
	private String workingDir;
	/**
	 * The lib folder beside the working directory, also ending with a separator.
	 * installDomainStorage uses it to locate the routines jar.
	 */
	private String routinesDir;
	
	// The new PrintStream for System.err and the ByteArrayOutputStream to save the stream off in and to retrieve the Exception string
	private static OutputStream systemErrOut										= null;
	/**
	 * errOut collects what is written to stderr during one runProcess call, and systemErrOut keeps
	 * the stream that was System.err before the redirect. tempErrorStream holds the captured text
	 * after the buffer has been reset.
	 */
	private static ByteArrayOutputStream errOut 									= null;
	private static String tempErrorStream 											= null;

	/**
	 * Order matters: parseCommandLine must fill DBNAME and ROUTINESJAR before init installs the
	 * store and sets DATABASEURL, and init must finish before run, because setUpArgs reads those
	 * static fields for every command.
	 */
	public static void main(String[] args) {
		// Starts as 255. run's return of 0 replaces it on success, and the catch sets 500 when any
		// setup step, test check or cleanup throws.
		int exitCode = 255;

		try {
			DomainManagementCLTest dmcltest = new DomainManagementCLTest();
	    	// The hook is registered before parsing, so cleanUp also runs on exit paths that skip
	    	// the finally block below.
	    	Runtime.getRuntime().addShutdownHook(dmcltest.new ShutdownHook());
	    	
	    	try {
		    	dmcltest.parseCommandLine(args);
		        dmcltest.printCommands();
		        dmcltest.init();
		        System.out.println("<<<running>>>");

		    	// run either returns 0 or throws at the first failed check, so no partial-failure
		    	// code exists.
		    	exitCode = dmcltest.run();
	    	}
	    	finally {
	    		// Runs even when a check throws. It deletes every node with wildcards so that a
	    		// rerun against the same database starts empty.
	    		dmcltest.cleanUp();
	    	}
	    	
        }
        catch(Exception e) {
        	System.out.println("Exception: " +e.getMessage());
        	e.printStackTrace();
        	exitCode = 500;
        }
        
        System.out.println("exitCode: "+exitCode);
        // System.exit starts the registered shutdown hook, which calls cleanUp a second time.
        System.exit(exitCode);
	}

	/**
	 * Derives the directories from the process's working directory. For example, "/opt/dmcl/bin"
	 * gives workingDir "/opt/dmcl/bin/" and routinesDir "/opt/dmcl/lib/", the lib folder beside the
	 * working directory. If getCanonicalPath throws, the exception is dropped and both fields stay
	 * null.
	 */
	private void init() throws Exception {

		try
		{
		    // getCanonicalPath of the empty-path File gives the absolute working directory,
		    // without a trailing separator.
		    workingDir = currentDir.getCanonicalPath();
		    // The parent is taken before the separator is appended to workingDir, so getParent
		    // drops the last directory name and not an empty trailing element.
		    routinesDir = new File(workingDir).getParent() + File.separator + "lib/";
		    workingDir += File.separator;
		}
		catch (Exception e) {}
		
		// The installers take only DBNAME, so the storage can be installed before DATABASEURL is
		// known.
		installDomainStorage();
		
		// Embedded Derby URL built from the bare database name. For example, DBNAME testdb gives
		// jdbc:derby:testdb, and every later command passes that value with --url.
		DATABASEURL = "jdbc:derby:"+DBNAME;
	}
	
    /**
     * Installs the storage first and then creates the test domain inside it, using the admin name
     * as_admin for both installers. The domain installer works on storage that the first installer
     * has just created.
     */
    private void installDomainStorage() throws Exception {
    	JavaDBDomainStorageInstaller installer = new JavaDBDomainStorageInstaller(DBNAME, "as_admin");
    	// routinesDir already ends with a separator. For example, /opt/dmcl/lib/ plus routines.jar
    	// gives /opt/dmcl/lib/routines.jar.
    	installer.install(routinesDir+ROUTINESJAR);

    	JavaDBDomainInstaller installer2 = new JavaDBDomainInstaller(DBNAME, "as_admin");
    	// The domain is created with the test/test login that setUpArgs sends by default. Four
    	// more users are added under different roles, and the read user is the one the
    	// access-denied test logs in as.
    	installer2.installDomain(domainID.toStandardString(),"test","test");
    	installer2.addDomainAdminUser(domainID.toStandardString(), "test_admin", "test_admin");
    	installer2.addDomainManageUser(domainID.toStandardString(), "test_manager", "test_manager");
    	installer2.addDomainAuthUser(domainID.toStandardString(), "test_auth", "test_auth");
    	installer2.addDomainReadUser(domainID.toStandardString(), "test_reader", "test_reader");
        
        System.out.println("\nDatabase installation and setup complete...\n");  	
    }

	
	/**
	 * Returns 0 only when both suites finish. Any failed check throws out of this method instead
	 * of returning a code.
	 */
	private int run() throws Exception {

		executePositiveTests();
		executeNegativeTests();
       
        return 0;
	}

	/**
	 * Steps run in a fixed order that builds and then tears down state: nodes are added and
	 * imported, then exported, given and stripped of credentials and permissions, joined to
	 * groups, configured, disabled and enabled, read back, and finally removed. Each check calls
	 * runProcess with false, so it passes only when nothing reaches stderr, and the first failure
	 * throws with that step's message.
	 */
	private void executePositiveTests() throws Exception {
		
		System.out.println("\nRunning Positive DMCL Utility Tests now...");
		
		//******************** Service Positive Testing ********************
		// ADD Testing
		
			System.out.println("\nTesting addition of an authentication nodes..\n.");
		
			// The trailing FACTORY makes setUpArgs choose the storage through --factory
			// JavaDBDomainFactory instead of --javadb. This is the only positive step that uses
			// it.
			if (!runProcess(false, "add", "--authid", authenticationNodeID.toStandardString(), "--verbose", "--noprompt", "FACTORY"))
			{
				throw new Exception("Exception: [DomainManage] Unable to add Authentication Node 1.");				
			}
		
			// Several IDs may follow one node option; here aNode2 and aNode3 are added in one
			// command.
			if (!runProcess(false, "add", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to add Authentication Node 2 and Authentication Node 3.");				
			}
			
		System.out.println("\nTesting addition of a remote domain nodes...\n");
			
			if (!runProcess(false, "add", "--domainid", remoteNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to add Remote Domain Node.");				
			}
		
			if (!runProcess(false, "add", "--domainid", remoteNodeID2.toStandardString(), remoteNodeID3.toStandardString(),"--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to add Remote Domain Node 2 and Remote Domain Node 3.");				
			}
			
		System.out.println("\nTesting addition of a secure group nodes...\n");	

			if (!runProcess(false, "add", "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to add Secure Group Node.");				
			}
		
			if (!runProcess(false, "add", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to add Secure Group Node 2 and Secure Group Node 3.");				
			}
			
		System.out.println("\nTesting addition of all three types of nodes at once...\n");
			
			// One command can carry all three node options. The lNode, rNode4 and sNode4 created
			// here are removed together near the end of this suite.
			if (!runProcess(false, "add", "--authid", localNodeID.toStandardString(), "--domainid", remoteNodeID4.toStandardString(),
					"--groupid", secureGroupNodeID4.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to add an Authentication, Remote Domain, and Secure Group Node.");				
			}
		
		// IMPORT Testing
		
			System.out.println("\nTesting importing of nodes...\n");

			// Import uses --force. The same import.node is then imported again together with
			// import2.node, so the second run meets nodes the first one already created.
			if (!runProcess(false, "import", "--file", workingDir + importFile, "--force", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to import nodes.");				
			}
			
			if (!runProcess(false, "import", "--file", workingDir + importFile, workingDir + importFile2, "--force", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to import nodes using multiple files.");
			}
			
		//EXPORT Testing
			
			System.out.println("\nTesting exporting of nodes...\n");
			
			// The first export names only aNode4, which comes from the imported files. The next
			// steps widen the selection to a mixed list, then to no node option at all, then to
			// wildcards for every type.
			if (!runProcess(false, "export", "--file", workingDir + exportFile, "--authid", exportANodeID4.toStandardString(), "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to export a single node.");
			}
			
			if (!runProcess(false, "export", "--file", workingDir + exportFile, "--authid", exportANodeID4.toStandardString(), exportLNodeID2.toStandardString(), "--domainid", exportRNodeID5.toStandardString(), "--groupid", exportSGNodeID5.toStandardString(), "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to export a list of nodes.");
			}
			
			// Giving no node option exports every node in the domain, which the next step also
			// requests with a * for each type.
			if (!runProcess(false, "export", "--file", workingDir + exportFile , "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to export all nodes in the given domain.");
			}
			
			if (!runProcess(false, "export", "--file", workingDir + exportFile , "--authid", "*", "--domainid", "*", "--groupid", "*","--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to export all nodes in the given domain using wildcard.");
			}
		
		
		// *************************** CREDENTIAL TESTING ***************************
		
		// ****************** Setting and removing credentials using hex ************************		
			System.out.println("\nTesting setting/removal of Credentials using hex...\n");
		
			// ****************** Authentication Node ******************	
			if (!runProcess(false, "set", "--authid", authenticationNodeID.toStandardString(), "--credentials", credentialsHexAuth, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set Hex Credentials for authentication node.");				
			}
		
			// Clearing type 1 removes the key credential set just before, so the next step can set
			// two keys on the node in one command.
			if (!runProcess(false, "clear", "--authid", authenticationNodeID.toStandardString(), "--secret", Integer.toString(credentialType1), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Hex Credentials for authentication node.");				
			}
			
			if (!runProcess(false, "set", "--authid", authenticationNodeID.toStandardString(), "--credentials", credentialsHexAuth, credentialsHexAuth2, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set multiple Hex Credentials for authentication node.");				
			}
		
		
			// ****************** Remote Domain Node ******************
			if (!runProcess(false, "set", "--domainid", remoteNodeID.toStandardString(), "--credentials", credentialsHexDomain, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set Hex Credentials for remote domain node.");				
			}

			if (!runProcess(false, "clear", "--domainid", remoteNodeID.toStandardString(), "--secret", Integer.toString(credentialType1), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Hex Credentials for remote domain node.");				
			}
			
			if (!runProcess(false, "set", "--domainid", remoteNodeID.toStandardString(), "--credentials", credentialsHexDomain, credentialsHexDomain2, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set multiple Hex Credentials for remote domain node.");				
			}
		

			// ****************** Secure Group Node ******************
			if (!runProcess(false, "set", "--groupid", secureGroupNodeID.toStandardString(), "--credentials", credentialsHexGroup, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set Hex Credentials for secure group node.");				
			}

			if (!runProcess(false, "clear", "--groupid", secureGroupNodeID.toStandardString(), "--secret", Integer.toString(credentialType1), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Hex Credentials for secure group node.");				
			}
			
			if (!runProcess(false, "set", "--groupid", secureGroupNodeID.toStandardString(), "--credentials", credentialsHexGroup, credentialsHexGroup2, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set multiple Hex Credentials for secure group node.");				
			}
		
			// These three steps clear each node's two keys by the type word instead of the number.
			// The group step passes no --noprompt flag.
			if (!runProcess(false, "clear", "--authid", authenticationNodeID.toStandardString(), "--secret", "key", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Hex Credentials for authentication node using string 'key'.");				
			}
		
			if (!runProcess(false, "clear", "--domainid", remoteNodeID.toStandardString(), "--secret", "key", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Hex Credentials for remote domain node using string 'key'.");				
			}
			
			if (!runProcess(false, "clear", "--groupid", secureGroupNodeID.toStandardString(), "--secret", "key", "--verbose"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Hex Credentials for secure group node using string 'key'.");				
			}
		
		
		// ****************** Setting and removing credentials using files ************************

			System.out.println("\nTesting setting/removal of Credentials using files...\n");
			
			// ****************** Authentication Node ******************
			if (!runProcess(false, "set", "--authid", authenticationNodeID.toStandardString(), "--credentials", workingDir+credentialsAuthFileURL, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set Credentials by file for authentication node.");				
			}
		
			// File-set credentials are removed by secret type 2, the same number later used for
			// the password format.
			if (!runProcess(false, "clear", "--authid", authenticationNodeID.toStandardString(), "--secret", Integer.toString(credentialType2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Credentials set by file for authentication node.");				
			}
			
			if (!runProcess(false, "set", "--authid", authenticationNodeID.toStandardString(), "--credentials", workingDir+credentialsAuthFileURL,  workingDir+credentialsAuth2FileURL, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set multiple Credentials by files for authentication node.");				
			}
		
		
			// ****************** Remote Domain Node ******************
			if (!runProcess(false, "set", "--domainid", remoteNodeID.toStandardString(), "--credentials", workingDir+credentialsDomainFileURL, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set Credentials by file for remote domain node.");				
			}

			if (!runProcess(false, "clear", "--domainid", remoteNodeID.toStandardString(), "--secret", Integer.toString(credentialType2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Credentials set by file for remote domain node.");				
			}
			
			if (!runProcess(false, "set", "--domainid", remoteNodeID.toStandardString(), "--credentials",  workingDir+credentialsDomainFileURL, workingDir+credentialsDomain2FileURL, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set multiple Credentials by files for remote domain node.");				
			}
		

			// ****************** Secure Group Node ******************
			if (!runProcess(false, "set", "--groupid", secureGroupNodeID.toStandardString(), "--credentials", workingDir+credentialsGroupFileURL, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set Credentials by file for secure group node.");				
			}

			if (!runProcess(false, "clear", "--groupid", secureGroupNodeID.toStandardString(), "--secret", Integer.toString(credentialType2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Credentials set by file for secure group node.");				
			}
			
			if (!runProcess(false, "set", "--groupid", secureGroupNodeID.toStandardString(), "--credentials", workingDir+credentialsGroupFileURL, workingDir+credentialsGroup2FileURL, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set multiple Credentials by file for secure group node.");				
			}
		
			// Clearing by the word password removes, for each node kind, the two file credentials
			// set just above.
			if (!runProcess(false, "clear", "--authid", authenticationNodeID.toStandardString(), "--secret", "password", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Credentials set by files for authentication node using string 'password'.");				
			}
		
			if (!runProcess(false, "clear", "--domainid", remoteNodeID.toStandardString(), "--secret", "password", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Credentials set by files for remote domain node using string 'password'.");				
			}
			
			if (!runProcess(false, "clear", "--groupid", secureGroupNodeID.toStandardString(), "--secret", "password", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Credentials set by files for secure group node using string 'password'.");				
			}


		// ****************** Setting and removing credentials using formats ************************
			
			System.out.println("\nTesting setting/removal of Credentials using formats...\n");
		
			// ****************** Authentication Node ******************
			if (!runProcess(false, "set", "--authid", authenticationNodeID.toStandardString(), "--credentials", credentialsAuthFormat, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set 'Password' Format Credentials for authentication node.");				
			}
		
			if (!runProcess(false, "clear", "--authid", authenticationNodeID.toStandardString(), "--secret", Integer.toString(credentialType2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove 'Password' Format Credentials for authentication node.");				
			}
			
			if (!runProcess(false, "set", "--authid", authenticationNodeID.toStandardString(), "--credentials", credentialsAuthFormat, credentialsAuthFormat2, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set multiple Format Credentials for authentication node.");				
			}
		
		
			// ****************** Remote Domain Node ******************
			if (!runProcess(false, "set", "--domainid", remoteNodeID.toStandardString(), "--credentials", credentialsDomainFormat, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set 'Password' Format Credentials for remote domain node.");				
			}

			if (!runProcess(false, "clear", "--domainid", remoteNodeID.toStandardString(), "--secret", Integer.toString(credentialType2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove 'Password' Format Credentials for remote domain node.");				
			}
			
			if (!runProcess(false, "set", "--domainid", remoteNodeID.toStandardString(), "--credentials", credentialsDomainFormat, credentialsDomainFormat2, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set multiple Format Credentials for remote domain node.");				
			}
		

			// ****************** Secure Group Node ******************
			if (!runProcess(false, "set", "--groupid", secureGroupNodeID.toStandardString(), "--credentials", credentialsGroupFormat, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set 'Password' Format Credentials for secure group node.");				
			}

			if (!runProcess(false, "clear", "--groupid", secureGroupNodeID.toStandardString(), "--secret", Integer.toString(credentialType2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove 'Password' Format Credentials for secure group node.");				
			}
			
			if (!runProcess(false, "set", "--groupid", secureGroupNodeID.toStandardString(), "--credentials", credentialsGroupFormat, credentialsGroupFormat2, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set multiple Format Credentials for secure group node.");				
			}
		
		
			// With wildcards for all three node types, clearing type 1 and then type 2 empties the
			// key and password credentials left by the format steps.
			if (!runProcess(false, "clear", "--authid", "*", "--domainid", "*", "--groupid", "*", "--secret",Integer.toString(credentialType1), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove 'Key' Format Credentials for all nodes in domain.");				
			}
		
			if (!runProcess(false, "clear", "--authid", "*", "--domainid", "*", "--groupid", "*", "--secret",Integer.toString(credentialType2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove 'Password' Format Credentials for all nodes in domain.");				
			}
		
		
		// ****************** Setting credentials using the secret argument ************************
			
			System.out.println("\nTesting setting of Credentials using secret argument...\n");
		
			//Single nodes of each type using the various secret formats
			
			if (!runProcess(false, "set", "--authid", authenticationNodeID.toStandardString(), "--domainid", remoteNodeID.toStandardString(), "--groupid", secureGroupNodeID.toStandardString(), "--secret", secretFormat, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set 'Password' Format Credentials for authentication, remote domain, and secure group node.");				
			}
			
			// From here on, --force is passed when a secret is set on nodes that already hold one
			// from the previous step. The first secret step works on emptied nodes and does
			// without it.
			if (!runProcess(false, "set", "--authid", authenticationNodeID.toStandardString(), "--domainid", remoteNodeID.toStandardString(), "--groupid", secureGroupNodeID.toStandardString(), "--secret", secretFormatTypeStr, "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set 'Password' Format Credentials for authentication, remote domain, and secure group node.");				
			}
		
			if (!runProcess(false, "set", "--authid", authenticationNodeID.toStandardString(), "--domainid", remoteNodeID.toStandardString(), "--groupid", secureGroupNodeID.toStandardString(), "--secret", secretFormatTypeStr2, "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set 'Key' Format Credentials for authentication, remote domain, and secure group node.");				
			}

			// Gives the password value as a braced hex string instead of plain text, using the
			// same password type word.
			if (!runProcess(false, "set", "--authid", authenticationNodeID.toStandardString(), "--domainid", remoteNodeID.toStandardString(), "--groupid", secureGroupNodeID.toStandardString(), "--secret", secretFormatPswdHex, "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set 'Password' Format Credentials for authentication, remote domain, and secure group node.");				
			}
		
			//Two nodes of each type using secretFormat2
		
			if (!runProcess(false, "set", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--domainid", remoteNodeID2.toStandardString(), remoteNodeID3.toStandardString(), "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--secret", secretFormat2, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set 'Key' Format Credentials for authentication, remote domain, and secure group node 2 and 3.");				
			}
			
			// Sets a password secret on every node of every type. --force lets it overwrite the
			// secrets left by the last two steps.
			if (!runProcess(false, "set", "--authid", "*", "--domainid", "*", "--groupid", "*", "--secret", secretFormat, "--verbose", "--noprompt","--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set 'Password' Format Credentials for all nodes in domain.");				
			}
		
		
		// ****************** Removing credentials that used the secret argument ************************
			
			System.out.println("\nTesting removal of Credentials that used secret argument...\n");
			
			
			// ****************** Single Nodes ******************
			if (!runProcess(false, "clear", "--authid", authenticationNodeID.toStandardString(), "--secret", Integer.toString(credentialType2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove 'Password' Format Credentials for authentication node.");				
			}
		
			// Nodes 2 and 3 got a type-1 secret from secretFormat2, so they are cleared by type 1
			// here. Whatever secrets remain on any node are cleared by the * secret wildcard that
			// follows.
			if (!runProcess(false, "clear", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--secret", Integer.toString(credentialType1), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove 'Key' Format Credentials for authentication node 2 and 3.");				
			}
		
		
			if (!runProcess(false, "clear", "--domainid", remoteNodeID.toStandardString(), "--secret", Integer.toString(credentialType2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove 'Password' Format Credentials for remote domain node.");				
			}

			if (!runProcess(false, "clear", "--domainid", remoteNodeID2.toStandardString(), remoteNodeID3.toStandardString(), "--secret", Integer.toString(credentialType1), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove 'Key' Format Credentials for remote domain node 2 and 3.");				
			}
			
			if (!runProcess(false, "clear", "--groupid", secureGroupNodeID.toStandardString(), "--secret", Integer.toString(credentialType2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove 'Password' Format Credentials for secure group node.");				
			}

			if (!runProcess(false, "clear", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--secret", Integer.toString(credentialType1), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove 'Key' Format Credentials for secure group node 2 and 3.");				
			}
			
			// ****************** All Nodes at once using wildcards ******************	
			if (!runProcess(false, "clear", "--authid", "*", "--domainid", "*", "--groupid", "*", "--secret","*", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Format Credentials for all nodes in domain.");				
			}
		
			
		// ****************** Reset credentials for the secure group node *******
			
			System.out.println("\nResetting credentials for secure group node...\n");
			
			// The return value is discarded, so a failure here does not stop the run. sNode holds
			// a password secret again when the permission steps start.
			runProcess(false, "set", "--groupid", secureGroupNodeID.toStandardString(), "--secret",secretFormat, "--verbose", "--noprompt");

			
		// ******************** PERMISSION TESTING *******************
		
		// ****************** Granting permissions using hex ************************		
			System.out.println("\nTesting granting of permissions using hex...\n");
		
			
			// ****************** Single Nodes ******************
			if (!runProcess(false, "grant", "--authid", authenticationNodeID.toStandardString(), "--permission", permissionHex, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Hex Permission for authentication node.");				
			}
			
			// One command carries two nodes, two permissions and two pgids.
			if (!runProcess(false, "grant", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--permission", permissionHex, permissionHex2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant multiple Hex Permissions in multiple pgids for authentication node 2 and 3.");				
			}

			// The word all takes the place of a pgid number in the all-scopes grants and revokes,
			// each time on aNode4 or sNode4.
			if (!runProcess(false, "grant", "--authid", exportANodeID4.toStandardString(), "--permission", permissionHex, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Hex Permission in ALL_SCOPES pgid for imported authentication node.");
			}
			
			if (!runProcess(false, "grant", "--groupid", secureGroupNodeID.toStandardString(), "--permission", permissionHex,  "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Hex Permission for secure group node.");				
			}
			
			if (!runProcess(false, "grant", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--permission", permissionHex, permissionHex2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant multiple Hex Permissions in multiple pgids for secure group node 2 and 3.");				
			}
			
			if (!runProcess(false, "grant", "--groupid", secureGroupNodeID4.toStandardString(), "--permission", permissionHex, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Hex Permission in ALL_SCOPES pgid for secure group node 4.");				
			}
			
			
			// ****************** All Nodes at once using wildcards ******************	
			if (!runProcess(false, "grant", "--authid", "*","--groupid", "*", "--permission", permissionHex, permissionHex2, permissionHex3, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), Integer.toString(pGID3), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant multiple Hex Permissions in multiple pgids for all authentication and secure group nodes.");				
			}

		
		// ****************** Revoking permissions that used hex ************************
			
			System.out.println("\nTesting revoking of permissions that used hex...\n");

			// ****************** Single Nodes ******************
			if (!runProcess(false, "revoke", "--authid", authenticationNodeID.toStandardString(), "--permission", permissionHex, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Hex Permission for authentication node.");				
			}
		
			if (!runProcess(false, "revoke", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--permission", permissionHex, permissionHex2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke multiple Hex Permissions in multiple pgids for authentication node 2 and 3.");				
			}
		
			if (!runProcess(false, "revoke", "--authid", exportANodeID4.toStandardString(), "--permission", permissionHex, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Hex Permission in ALL_SCOPES pgid for imported authentication node.");
			}
						
			if (!runProcess(false, "revoke", "--groupid", secureGroupNodeID.toStandardString(), "--permission", permissionHex, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Hex Permission for secure group node.");				
			}

			if (!runProcess(false, "revoke", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--permission", permissionHex, permissionHex2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke multiple Hex Permissions in multiple pgids for secure group node 2 and 3.");				
			}
		
			if (!runProcess(false, "revoke", "--groupid", secureGroupNodeID4.toStandardString(), "--permission", permissionHex, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Hex Permission in ALL_SCOPES pgid for secure group node 4.");				
			}

			
			// ****************** All Nodes at once using wildcards ******************	
			if (!runProcess(false, "revoke", "--authid", "*","--groupid", "*", "--permission", permissionHex, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke a specific Hex Permission in a specific PGID for all authentication and secure group nodes.");				
			}
		
			// A * for both --permission and --pgid revokes everything left on all authentication
			// and group nodes. This includes the permissionHex3 and pgid 3 grants from the
			// wildcard grant, so the file-based round starts from empty permissions.
			if (!runProcess(false, "revoke", "--authid", "*","--groupid", "*", "--permission", "*", "--pgid", "*", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke all Hex Permissions in all pgids for all authentication and secure group nodes.");				
			}
		
		
		// ****************** Granting permissions using files ************************		
			System.out.println("\nTesting granting of permissions using files...\n");
			
			// ****************** Single Nodes ******************
			if (!runProcess(false, "grant", "--authid", authenticationNodeID.toStandardString(), "--permission", workingDir+permissionFileURL, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Permission by file for authentication node.");				
			}
			
			if (!runProcess(false, "grant", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--permission", workingDir+permissionFileURL, workingDir+permissionFileURL2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant multiple Permissions by files in multiple pgids for authentication node 2 and 3.");				
			}
		
			if (!runProcess(false, "grant", "--authid", exportANodeID4.toStandardString(), "--permission", workingDir+permissionFileURL, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Permission by file in ALL_SCOPES pgid for imported authentication node.");
			}
			
			if (!runProcess(false, "grant", "--groupid", secureGroupNodeID.toStandardString(), "--permission", workingDir+permissionFileURL, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Permission by file for secure group node.");				
			}
		
		
			if (!runProcess(false, "grant", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--permission", workingDir+permissionFileURL, workingDir+permissionFileURL2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant multiple Permissions by files in multiple pgids for secure group node 2 and 3.");				
			}
			
			if (!runProcess(false, "grant", "--groupid", secureGroupNodeID4.toStandardString(), "--permission", workingDir+permissionFileURL, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Permission by file in ALL_SCOPES pgid for secure group node 4.");				
			}
		
		
			// ****************** All Nodes at once using wildcards ******************	
			if (!runProcess(false, "grant", "--authid", "*","--groupid", "*", "--permission", workingDir+permissionFileURL, workingDir+permissionFileURL2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), Integer.toString(pGID3), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant multiple Permissions by files in multiple pgids for all authentication and secure group nodes.");				
			}


		// ****************** Revoking permissions that used files ************************
			
			System.out.println("\nTesting revoking of permissions that used files...\n");

			// ****************** Single Nodes ******************
			if (!runProcess(false, "revoke", "--authid", authenticationNodeID.toStandardString(), "--permission", workingDir+permissionFileURL, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Permission granted by file for authentication node.");				
			}
		
			if (!runProcess(false, "revoke", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--permission", workingDir+permissionFileURL, workingDir+permissionFileURL2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke multiple Permissions granted by files in multiple pgids for authentication node 2 and 3.");				
			}
			
			if (!runProcess(false, "revoke", "--authid", exportANodeID4.toStandardString(), "--permission", workingDir+permissionFileURL, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Permission granted by file in ALL_SCOPES pgid for imported authentication node.");
			}
						
			if (!runProcess(false, "revoke", "--groupid", secureGroupNodeID.toStandardString(), "--permission", workingDir+permissionFileURL, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Permission granted by file for secure group node.");				
			}
		
			if (!runProcess(false, "revoke", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--permission", workingDir+permissionFileURL, workingDir+permissionFileURL2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke multiple Permissions granted by files in multiple pgids for secure group node 2 and 3.");				
			}
			
			if (!runProcess(false, "revoke", "--groupid", secureGroupNodeID4.toStandardString(), "--permission", workingDir+permissionFileURL, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Permission granted by file in ALL_SCOPES pgid for secure group node 4.");				
			}
			
			
			// ****************** All Nodes at once using wildcards ******************	
			if (!runProcess(false, "revoke", "--authid", "*","--groupid", "*", "--permission", workingDir+permissionFileURL, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke a specific Permission granted by file in a specific PGID for all authentication and secure group nodes.");				
			}
			
			if (!runProcess(false, "revoke", "--authid", "*","--groupid", "*", "--permission", "*", "--pgid", "*", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke all Permissions granted by files in all pgids for all authentication and secure group nodes.");				
			}

		// ****************** Granting permissions using formats ************************		
			System.out.println("\nTesting granting of permissions using formats...\n");
		
			// ****************** Single Nodes ******************
			if (!runProcess(false, "grant", "--authid", authenticationNodeID.toStandardString(), "--permission", permissionFormat, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Format Permission for authentication node.");				
			}
		
			// The format round follows the same grant and revoke pattern as the hex and file
			// rounds and ends again with a full wildcard revoke.
			if (!runProcess(false, "grant", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--permission", permissionFormat, permissionFormat2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant multiple Format Permissions in multiple pgids for authentication node 2 and 3.");				
			}

			if (!runProcess(false, "grant", "--authid", exportANodeID4.toStandardString(), "--permission", permissionFormat, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Format Permission in ALL_SCOPES pgid for imported authentication node.");
			}
			
			if (!runProcess(false, "grant", "--groupid", secureGroupNodeID.toStandardString(), "--permission", permissionFormat,  "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Format Permission for secure group node.");				
			}
			
			if (!runProcess(false, "grant", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--permission", permissionFormat, permissionFormat2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant multiple Format Permissions in multiple pgids for secure group node 2 and 3.");				
			}

			if (!runProcess(false, "grant", "--groupid", secureGroupNodeID4.toStandardString(), "--permission", permissionFormat, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant Format Permission in ALL_SCOPES pgid for secure group node 4.");
			}				
		

			// ****************** All Nodes at once using wildcards ******************	
			if (!runProcess(false, "grant", "--authid", "*","--groupid", "*", "--permission", permissionFormat, permissionFormat2, permissionFormat3, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), Integer.toString(pGID3), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to grant multiple Format Permissions in multiple pgids for all authentication and secure group nodes.");				
			}


		// ****************** Revoking permissions that used formats ************************

			System.out.println("\nTesting revoking of permissions that used formats...\n");

			// ****************** Single Nodes ******************
			if (!runProcess(false, "revoke", "--authid", authenticationNodeID.toStandardString(), "--permission", permissionFormat, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Format Permission for authentication node.");				
			}
		
			if (!runProcess(false, "revoke", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--permission", permissionFormat, permissionFormat2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke multiple Format Permissions in multiple pgids for authentication node 2 and 3.");				
			}
			
			if (!runProcess(false, "revoke", "--authid", exportANodeID4.toStandardString(), "--permission", permissionFormat, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Format Permission in ALL_SCOPES pgid for imported authentication node.");
			}
						
			if (!runProcess(false, "revoke", "--groupid", secureGroupNodeID.toStandardString(), "--permission", permissionFormat, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Format Permission for secure group node.");				
			}
		
			if (!runProcess(false, "revoke", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--permission", permissionFormat, permissionFormat2, "--pgid", Integer.toString(pGID), Integer.toString(pGID2), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke multiple Format Permissions in multiple pgids for secure group node 2 and 3.");				
			}
			
			if (!runProcess(false, "revoke", "--groupid", secureGroupNodeID4.toStandardString(), "--permission", permissionFormat, "--pgid", "all", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke Format Permission in ALL_SCOPES pgid for secure group node 4.");				
			}
			
			
			// ****************** All Nodes at once using wildcards ******************	
			if (!runProcess(false, "revoke", "--authid", "*","--groupid", "*", "--permission", permissionFormat, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke a specific Format Permission in a specific PGID for all authentication and secure group nodes.");				
			}
		
			if (!runProcess(false, "revoke", "--authid", "*","--groupid", "*", "--permission", "*", "--pgid", "*", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to revoke all Format Permissions in all pgids for all authentication and secure group nodes.");				
			}

		
		// ****************** ADDING NODES TO A SECURE GROUP ************************
			
			System.out.println("\nTesting addition of nodes to a Secure Groups...\n");			

			// ****************** Single Nodes ******************
			if (!runProcess(false, "addto", "--authid", authenticationNodeID.toStandardString(), "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to add a node to a Secure Group.");				
			}
		
			// addto joins aNode2 and aNode3 to sNode2 and sNode3 in one call. The wildcard step
			// that follows adds every authentication node to every group, including pairs that are
			// already members.
			if (!runProcess(false, "addto", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to add multiple authentication nodes to multiple Secure Groups.");				
			}


			// ****************** All Nodes at once using wildcards ******************	
			if (!runProcess(false, "addto", "--authid", "*", "--groupid", "*", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to add all authentication nodes to all Secure Groups.");				
			}

		// ****************** SETTING REMOTE DOMAIN LOCAL NODES ************************
			
			System.out.println("\nTesting setting of Remote Domain Local Nodes...\n");
		
			// setdomain names lNode as the local node for rNode. No --initiator is given, which
			// the step message calls the default initiator.
			if (!runProcess(false, "setdomain", "--domainid", remoteNodeID.toStandardString(), "--authid", localNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set a Remote Domain Local Node with a default initiator.");				
			}
	
			if (!runProcess(false, "setdomain", "--domainid", remoteNodeID2.toStandardString(), remoteNodeID3.toStandardString(), "--authid", localNodeID.toStandardString(), "--initiator", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set a Remote Domain Local Node for multiple remote domain nodes with a multiple initiators.");				
			}
	
			// With * for --domainid, --force is passed and two initiators are given: aNode and the
			// imported aNode4.
			if (!runProcess(false, "setdomain", "--domainid", "*", "--authid", localNodeID.toStandardString(), "--initiator", authenticationNodeID.toStandardString(), exportANodeID4.toStandardString(),"--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set a Remote Domain Local Node for all remote domain nodes with a multiple initiators.");				
			}

		// ****************** SETTING GROUP CONFIGURATION ************************
			
			System.out.println("\nTesting setting of a Group Configs...\n");
			
			// The same group config is set on sNode, then on sNode2 and sNode3 together, then on
			// every group with * and --force.
			if (!runProcess(false, "setgroup", "--groupid", secureGroupNodeID.toStandardString(), "--config", groupConfigFormat, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set a Group Config");				
			}
			
			if (!runProcess(false, "setgroup", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--config", groupConfigFormat, "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set a Group Config for multiple secure group nodes.");				
			}
			
			if (!runProcess(false, "setgroup", "--groupid", "*", "--config", groupConfigFormat, "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to set a Group Config for all secure group nodes.");				
			}
			

		// ****************** DISABLING NODES ************************
			System.out.println("\nTesting disabling of Authentication Nodes...\n");
			
			if (!runProcess(false, "disable", "--authid", authenticationNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to disable authentication node.");				
			}
		
			if (!runProcess(false, "disable", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to disable authentication node 2 and 3.");				
			}
		
			// Every wildcard disable and enable step passes --force except the final wildcard
			// enable of secure groups.
			if (!runProcess(false, "disable", "--authid", "*", "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to disable all authentication nodes.");				
			}

			System.out.println("\nTesting disabling of Remote Domain Nodes...\n");
		
			if (!runProcess(false, "disable", "--domainid", remoteNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to disable remote domain node.");				
			}
	
			if (!runProcess(false, "disable", "--domainid", remoteNodeID2.toStandardString(), remoteNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to disable remote domain node 2 and 3.");				
			}
	
			if (!runProcess(false, "disable", "--domainid", "*", "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to disable remote domain node.");				
			}

			System.out.println("\nTesting disabling of Secure Group Nodes...\n");

			if (!runProcess(false, "disable", "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to disable secure group node.");				
			}
		
			if (!runProcess(false, "disable", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to disable secure group node 2 and 3.");				
			}
			
			if (!runProcess(false, "disable", "--groupid", "*", "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to disable all secure group nodes.");				
			}

			
		// ****************** ENABLING NODES ************************
			System.out.println("\nTesting enabling of Authentication Nodes...\n");
			
			if (!runProcess(false, "enable", "--authid", authenticationNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to enable authentication node.");				
			}
		
			if (!runProcess(false, "enable", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to enable authentication node 2 and 3.");				
			}
		
			if (!runProcess(false, "enable", "--authid", "*", "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to enable all authentication nodes.");				
			}

			System.out.println("\nTesting enabling of Remote Domain Nodes...\n");
		
			if (!runProcess(false, "enable", "--domainid", remoteNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to enable remote domain node.");				
			}
	
			if (!runProcess(false, "enable", "--domainid", remoteNodeID2.toStandardString(), remoteNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to enable remote domain node 2 and 3.");				
			}
	
			if (!runProcess(false, "enable", "--domainid", "*", "--verbose", "--noprompt", "--force"))
			{
				throw new Exception("Exception: [DomainManage] Unable to enable all remote domain nodes.");				
			}

			System.out.println("\nTesting enabling of Secure Group Nodes...\n");

			if (!runProcess(false, "enable", "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to enable secure group node.");				
			}
		
			if (!runProcess(false, "enable", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to enable secure group node 2 and 3.");				
			}
			
			if (!runProcess(false, "enable", "--groupid", "*", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to enable all secure group nodes.");				
			}
		
		// ****************** GETTING NODE(S) ************************
			System.out.println("\nTesting retrieval of Authentication Nodes...\n");
			
			if (!runProcess(false, "get", "--authid", authenticationNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to retrieve a single authentication node.");				
			}
		
			if (!runProcess(false, "get", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to retrieve multiple authentication nodes.");				
			}

			System.out.println("\nTesting retrieval of Remote Domain Node...\n");
			
			if (!runProcess(false, "get", "--domainid", remoteNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to retrieve a single remote domain node.");				
			}
	
			if (!runProcess(false, "get", "--domainid", remoteNodeID2.toStandardString(), remoteNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to retrieve multiple remote domain nodes.");				
			}

			System.out.println("\nTesting retrieval of Secure Group Node...\n");
		
			if (!runProcess(false, "get", "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to retrieve a single secure group node.");				
			}
		
			if (!runProcess(false, "get", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to retrieve multiple secure group nodes.");			
			}
			
			System.out.println("\nTesting retrieval of all nodes in domain using wildcards...\n");
			
			if (!runProcess(false, "get", "--authid", "*","--domainid", "*", "--groupid", "*", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to retrieve all nodes in domain using wildcards.");			
			}		
		// ****************** LISTING NODE(S) ************************
			System.out.println("\nTesting listing of Authentication nodes...\n");
			
			// list takes the node options without IDs. A bare list with no node option is also
			// expected to succeed, covering every type.
			if (!runProcess(false, "list", "--authid", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to list authentication nodes.");			
			}
			

			System.out.println("\nTesting listing of Remote Domain nodes...\n");

			if (!runProcess(false, "list", "--domainid", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to list remote domain nodes.");			
			}
			
			
			System.out.println("\nTesting listing of Secure Group nodes...\n");

			if (!runProcess(false, "list", "--groupid", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to list secure group nodes.");			
			}
			
		
			System.out.println("\nTesting listing of all nodes at once...\n");
			
			if (!runProcess(false, "list", "--authid", "--domainid", "--groupid", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to list all nodes at once.");			
			}
		
		
			if (!runProcess(false, "list", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to list all nodes at once without specify node types.");			
			}
			
	
		// ****************** REMOVING REMOTE DOMAIN LOCAL NODES ************************
					
			System.out.println("\nTesting removal of Remote Domain Local Nodes...\n");

			// cleardomain mirrors the setdomain steps: rNode without an initiator, then rNode2 and
			// rNode3 with aNode2 and aNode3, then * for both domains and initiators.
			if (!runProcess(false, "cleardomain", "--domainid", remoteNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Remote Domain Local Node that used the default initiator.");				
			}
	
			if (!runProcess(false, "cleardomain", "--domainid", remoteNodeID2.toStandardString(), remoteNodeID3.toStandardString(), "--initiator", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Remote Domain Local Nodes for multiple remote domain nodes that used the multiple initiators.");				
			}
	
			if (!runProcess(false, "cleardomain", "--domainid", "*", "--initiator", "*", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove Remote Domain Local Nodes for all remote domain nodes and initiators.");				
			}

		// ****************** REMOVING NODE FROM A SECURE GROUP ************************
			
			System.out.println("\nTesting removal of nodes from a Secure Groups...\n");			
	
			// ****************** Single Nodes ******************
			if (!runProcess(false, "removefrom", "--authid", authenticationNodeID.toStandardString(), "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove a node from a Secure Group.");				
			}
		
			if (!runProcess(false, "removefrom", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove multiple nodes from multiple Secure Groups.");				
			}


			// ****************** All Nodes at once using wildcards ******************	
			if (!runProcess(false, "removefrom", "--authid", authenticationNodeID.toStandardString(), "--groupid", "*", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove a particular authentication node from all Secure Groups.");				
			}
			
			// Removal widens in turn: aNode from every group above, every node from sNode here,
			// then every node from every group.
			if (!runProcess(false, "removefrom", "--authid", "*", "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove all nodes from a particular Secure Group.");				
			}
			
			if (!runProcess(false, "removefrom", "--authid", "*", "--groupid", "*", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove all nodes from all Secure Groups.");				
			}
		
		// ****************** REMOVING SECURE GROUP NODES ************************
			
			System.out.println("\nTesting removal of Secure Group Nodes...\n");		
		
			// Removal order is groups, then remote domains, then authentication nodes, and finally
			// the mixed set and a wildcard remove that also deletes the imported nodes.
			if (!runProcess(false, "remove", "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove secure group node 1.");				
			}
		
			if (!runProcess(false, "remove", "--groupid", secureGroupNodeID2.toStandardString(), secureGroupNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove multiple secure group nodes.");				
			}

	
		// ****************** REMOVING REMOTE DOMAIN NODE(S) ************************
		
			System.out.println("\nTesting removal of Remote Domain Nodes...\n");

			if (!runProcess(false, "remove", "--domainid", remoteNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove remote domain node 1.");				
			}
	
			if (!runProcess(false, "remove", "--domainid", remoteNodeID2.toStandardString(), remoteNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove multiple remote domain nodes.");				
			}

		// ****************** REMOVING AUTHENTICATION NODE(S) ************************
		
			System.out.println("\nTesting removal of Authentication Nodes...\n");
			
			if (!runProcess(false, "remove", "--authid", authenticationNodeID.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove authentication node 1.");				
			}
		
			if (!runProcess(false, "remove", "--authid", authenticationNodeID2.toStandardString(), authenticationNodeID3.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove multiple authentication nodes.");				
			}


		// ****************** REMOVING NODES AT ONCE ************************
		
			System.out.println("\nTesting removal of all three types of nodes at once...\n");
			
			if (!runProcess(false, "remove", "--authid", localNodeID.toStandardString(), "--domainid", remoteNodeID4.toStandardString(), "--groupid", secureGroupNodeID4.toStandardString(), "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove an authentication, remote domain, and secure group node.");				
			}
	
			// Leaves the domain with no nodes. The negative suite's not-found checks for rNode,
			// sNode and rNode5 start from this state.
			if (!runProcess(false, "remove", "--authid", "*", "--domainid", "*", "--groupid","*", "--verbose", "--noprompt"))
			{
				throw new Exception("Exception: [DomainManage] Unable to remove all authentication, remote domain, and secure group nodes in domain.");				
			}
	
	
	}
	
	/**
	 * Each check either calls runProcess with true, which passes only when stderr holds one of
	 * verifyException's fragments, or calls it with false and throws on a true result, which
	 * passes on any stderr text at all. Setup commands whose results are ignored put the database
	 * into the state each error needs.
	 */
	private void executeNegativeTests() throws Exception {
		
		System.out.println("\nRunning Negative DMCL Utility Tests now...");

		//******************** Service Negative Testing ********************
		// No arguments Exception
			
			System.out.println("\nTesting no arguments exception...\n");
				
				// With no arguments, setUpArgs returns the empty array unchanged, so DomainManage
				// gets no domain, login or --trans either.
				if (!runProcess(true))
				{
					throw new Exception("Exception: [DomainManage] Unable to throw no arguments exception.");				
				}
		
		// Unknown/no command Exception
			
			System.out.println("\nTesting no command exception...\n");
			
				// The argument list has the domain and options but no command word; the expected
				// text is Command must be specified.
				if (!runProcess(true, "--domainid", remoteNodeID.toStandardString(), "--verbose", "--noprompt"))
				{
					throw new Exception("Exception: [DomainManage] Unable to throw no command exception.");				
				}
				
			System.out.println("\nTesting unknown command exception...\n");
		
				// addNode is not one of the command words used elsewhere. The check passes if the
				// message contains any fragment verifyException knows.
				if (!runProcess(true, "addNode", "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
				{
					throw new Exception("Exception: [DomainManage] Unable to throw unknown command exception.");				
				}

			// No Domain ID exception

				System.out.println("\nTesting no domain ID exception...\n");
			
				// NODOMAIN as the last argument makes setUpArgs leave out the domain ID; the
				// expected text is DomainID must be set.
				if (!runProcess(true, "import", "--file", workingDir + importFile, "--verbose", "--noprompt", "NODOMAIN"))
				{
					throw new Exception("Exception: [DomainManage] Unable to throw no Domain ID exception.");				
				}

			System.out.println("\nTesting incorrect domain ID...\n");
			
				// A second domain ID comes right after the defaults inserted by setUpArgs, ahead
				// of the command word. Any stderr output counts as success here.
				if (runProcess(false, "[6:test.qa.example]", "export", "--authid", exportANodeID4.toStandardString(), "--file", workingDir + exportFile, "--verbose", "--noprompt", "--force"))
				{
					throw new Exception("Exception: [DomainManage] Unable to throw incorrect Domain ID exception.");				
				}
		
			System.out.println("\nTesting adding an Existing Node exception...\n");
			
					// The result is ignored. This step only makes sure aNode exists, so that
					// adding the same ID again reports that it already exists.
					runProcess(false, "add", "--authid", authenticationNodeID.toStandardString(), "--verbose", "--noprompt");

					if (!runProcess(true, "add", "--authid", authenticationNodeID.toStandardString(), "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw Existing Node Exception.");				
					}
					
			System.out.println("\nTesting Access Denied Exception...\n");

					// BAD switches the login to the read user while aNode still exists; the step
					// expects an Access Denied message.
					if (!runProcess(true, "add", "--authid", authenticationNodeID.toStandardString(), "--verbose", "--noprompt", "BAD"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw Access Denied Exception.");				
					}
	
			System.out.println("\nTesting Node Not Found Exception...\n");
			
				// rNode and sNode were removed at the end of the positive suite, so setting,
				// granting and removing on them all expect not-found messages.
				if (!runProcess(true, "set", "--domainid", remoteNodeID.toStandardString(), "--credentials", credentialsHexDomain, "--verbose", "--noprompt"))
				{
					throw new Exception("Exception: [DomainManage] Unable to throw Node Not Found Exception for 'setting'.");				
				}
			
				if (!runProcess(true, "grant", "--groupid", secureGroupNodeID.toStandardString(), "--permission", permissionHex,  "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
				{
					throw new Exception("Exception: [DomainManage] Unable to throw Node Not Found Exception for 'granting'.");				
				}
				
				if (!runProcess(true, "remove", "--domainid", remoteNodeID.toStandardString(), "--verbose", "--noprompt"))
				{
					throw new Exception("Exception: [DomainManage] Unable to throw Node Not Found Exception for 'removing'.");				
				}

			System.out.println("\nTesting Credentials Not Found Exception...\n");
				
                    // Gives aNode a key credential, so the type-2 clear that follows finds the
                    // node but not that secret type.
                    runProcess(false, "set", "--authid", authenticationNodeID.toStandardString(), "--credentials", credentialsHexAuth, "--verbose", "--noprompt");

					// Expects the text secret type 2 not found for aNode.
					if (!runProcess(true, "clear", "--authid", authenticationNodeID.toStandardString(), "--secret", Integer.toString(credentialType2), "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw Credentials Not Found Exception.");				
					}

			System.out.println("\nTesting unknown credential type exception...\n");
				
					// Type 0 is not one of the types used anywhere else. Success here is any
					// stderr output, not a specific message.
					if (runProcess(false, "clear", "--authid", authenticationNodeID.toStandardString(), "--secret", "0", "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw unkown credential type exception.");				
					}


			System.out.println("\nTesting invalid secret format exception when clearing credentials");
			
					// A type-and-value secret is given to clear, which elsewhere takes only a
					// number, a type word or *. Again any stderr output passes.
					if (runProcess(false, "clear", "--authid", authenticationNodeID.toStandardString(), "--secret", secretFormat2, "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw Illegal Argument Exception for --secret.");				
					}


			System.out.println("\nTesting PGID must be greater than zero exception...\n");
					
					// Uses -1 as the pgid. The section title names a greater-than-zero rule, and
					// any stderr output passes.
					if (runProcess(false, "grant", "--authid", authenticationNodeID.toStandardString(), "--permission", permissionHex,  "--pgid", Integer.toString(-1), "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw PGID must be greater than zero exception.");				
					}
					
			System.out.println("\nTesting Permission Not Found Exception...\n");
			
                    // Grants permissionHex in pgid 1. Revoking a different permission in pgid 1,
                    // and then the granted one in pgid 3, each expect a does-not-contain message.
                    runProcess(false, "grant", "--authid", authenticationNodeID.toStandardString(), "--permission", permissionHex,  "--pgid", Integer.toString(1), "--verbose", "--noprompt");

					if (!runProcess(true, "revoke", "--authid", authenticationNodeID.toStandardString(), "--permission", permissionHex2, "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw Permission Not Found Exception.");				
					}
				
					
			System.out.println("\nTesting PGID Not Found Exception...\n");

					if (!runProcess(true, "revoke", "--authid", authenticationNodeID.toStandardString(), "--permission", permissionHex, "--pgid", Integer.toString(3), "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw PGID Not Found Exception.");				
					}
					
			
			System.out.println("\nTesting Group Not Found Exception...\n");
					
					// sNode is still absent here; it is added only in the next section.
					if (!runProcess(true, "addto", "--authid", authenticationNodeID.toStandardString(), "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw Group Not Found Exception.");				
					}

			System.out.println("\nTesting Not Member Exception...\n");
					
                    // Adds sNode with no members. Removing aNode from it then reports not a
                    // member, and removing rNode, which is not an authentication node, reports it
                    // as not found.
                    runProcess(false, "add", "--groupid", secureGroupNodeID.toStandardString(),  "--verbose", "--noprompt");
					
                    if (!runProcess(true, "removefrom", "--authid", authenticationNodeID.toStandardString(), "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
                    {
                        throw new Exception("Exception: [DomainManage] Unable to throw Not Member Exception.");              
                    }       
					              
					if (!runProcess(true, "removefrom", "--authid", remoteNodeID.toStandardString(), "--groupid", secureGroupNodeID.toStandardString(), "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw Not Found Exception for removing a node from a secure group that isn't an auth node.");              
					}       
					
			System.out.println("\nTesting Local Not Found Exception...\n");
					
                    // Adds rNode while lNode is still absent, so setdomain is expected to fail on
                    // the local node. The next step names rNode5, which does not exist, to fail on
                    // the remote domain node instead.
                    runProcess(false, "add", "--domainid", remoteNodeID.toStandardString(), "--verbose", "--noprompt");

					if (!runProcess(true, "setdomain", "--domainid", remoteNodeID.toStandardString(), "--authid", localNodeID.toStandardString(), "--initiator", authenticationNodeID.toStandardString(), "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw Local Not Found Exception.");				
					}
					
			System.out.println("\nTesting Not Found Exception (remote domain node ID) for setting a remote domain local node...\n");
	
					if (!runProcess(true, "setdomain", "--domainid", exportRNodeID5.toStandardString(), "--authid", localNodeID.toStandardString(), "--initiator", authenticationNodeID.toStandardString(),"--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw Not Found Exception.");				
					}

			System.out.println("\nTesting Initiator Not Found Exception...\n");
		
					// Adds lNode and links it to rNode with aNode as initiator. Clearing with
					// aNode4 as the initiator then expects the initiator-not-found message.
					runProcess(false, "add", "--authid",  localNodeID.toStandardString(), "--verbose", "--noprompt");
					runProcess(false, "setdomain", "--domainid", remoteNodeID.toStandardString(), "--authid", localNodeID.toStandardString(), "--initiator", authenticationNodeID.toStandardString(), "--verbose", "--noprompt");

					if (!runProcess(true, "cleardomain", "--domainid", remoteNodeID.toStandardString(), "--initiator", exportANodeID4.toStandardString(), "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw Initiator Not Found Exception.");				
					}

			System.out.println("\nTesting invalid Group Config format exception...\n");
			
					// Each malformed text below lacks the opening part of its valid counterpart.
					// sNode, rNode and aNode all exist at this point.
					if (!runProcess(true, "setgroup", "--groupid", secureGroupNodeID.toStandardString(), "--config", badGroupConfigFormat, "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw invalid Group Config format exception.");				
					}
			
			System.out.println("\nTesting invalid Credentials format exception...\n");
			
					if (!runProcess(true, "set", "--domainid", remoteNodeID.toStandardString(), "--credentials", badCredentialsFormat, "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw invalid Credentials format exception.");				
					}
			
		
			System.out.println("\nTesting invalid Permission format exception...\n");

					if (!runProcess(true, "grant", "--authid", authenticationNodeID.toStandardString(), "--permission", badPermissionFormat,  "--pgid", Integer.toString(pGID), "--verbose", "--noprompt"))
					{
						throw new Exception("Exception: [DomainManage] Unable to throw invalid Permission format exception.");				
					}
					// Unchecked teardown that unlinks rNode's local node and removes every node,
					// so cleanUp and later runs start from an empty domain.
					runProcess(false, "cleardomain", "--domainid", remoteNodeID.toStandardString(), "--initiator", authenticationNodeID.toStandardString(), "--verbose", "--noprompt");
					runProcess(false, "remove", "--authid", "*", "--domainid", "*", "--groupid", "*", "--verbose", "--noprompt");
	
	}
	
	/**
	 * Builds the full DomainManage argument list: domain ID, storage selector, URL, database,
	 * login, the caller's arguments and a closing --trans. A marker word BAD, NODOMAIN or FACTORY
	 * takes effect only as the last argument and is then stripped. For example, add --authid X
	 * FACTORY gives domain, --factory, JavaDBDomainFactory, --url, URL, --db, DB, --user, test,
	 * --password, test, add, --authid, X, --trans.
	 */
	public static String[] setUpArgs(String[] args) {
		ArrayList<String> alist = new ArrayList<String>();

		int badUser 	= 0;
		int noDomain	= 0;
		int factory		= 0;
		
		// An empty call is passed through without defaults, which the no-arguments negative test
		// uses.
		if (args.length == 0)
		{
			return args;
		}
		
		//Check for bad database username and password
		if (args[args.length-1].equals("BAD"))
			badUser = 1;

		// All three markers are tested against the same last element, so at most one takes effect
		// per call.
		if (args[args.length-1].equals("NODOMAIN"))
			noDomain = 1;

		if (args[args.length-1].equals("FACTORY"))
			factory = 1;
		
		// Add DomainID, storage type, URL, DB, user and password to the argument list to pass to DomainManage
		
		// Ignore adding default DomainID if the last argument is "NODOMAIN"
		
		if (noDomain == 0)
		{
			// The domain ID goes first, ahead of the storage options and the command word.
			alist.add(domainID.toStandardString());
		}
		
		if (factory != 0)
		{
			alist.add("--factory");
			alist.add("JavaDBDomainFactory");			
		}
		else
		{
			alist.add("--javadb");
		}
		
		// ArrayList accepts null, so a call made before init puts a null DATABASEURL in this slot.
		alist.add("--url");		
		alist.add(DATABASEURL);
		
		alist.add("--db");		
		alist.add(DBNAME);
		
		// Determine if you're using good user and password
		
		alist.add("--user");		

		// Name and password switch on the same flag, so BAD sends the read user's name and
		// password together.
		if (badUser == 0)
		{
			alist.add(DATABASEUSER);
		}
		else
		{
			alist.add(BAD_DATABASEUSER);			
		}
		
		alist.add("--password");		

		if (badUser == 0)
		{
			alist.add(DATABASEPASSWORD);
		}
		else
		{
			alist.add(BAD_DATABASEPASSWORD);			
		}
		
		// The rest of the parameters
		
		for (int i=0; i < args.length; i++)
		{
			alist.add(args[i]);				
		}
	
		// Remember to add --trans to the end of the arguments!
		
		alist.add("--trans");

		//Remove BAD, NODOMAIN and FACTORY flag if they were set
		
		if (alist.contains("BAD"))
		{	
			// remove(indexOf) drops only the first occurrence of each marker, wherever it appears,
			// including one that was not last and so had no other effect.
			alist.remove(alist.indexOf("BAD"));
		}

		if (alist.contains("NODOMAIN"))
		{	
			alist.remove(alist.indexOf("NODOMAIN"));
		}

		if (alist.contains("FACTORY"))
		{	
			alist.remove(alist.indexOf("FACTORY"));
		}
		
		// Return the argument list		
		
		String arr[] = new String[alist.size()];
		
		// Copies into an array of the exact size. Apart from the empty case above, the caller gets
		// a new array and not its own.
		for (int i=0; i < alist.size(); i++)
		{
			arr[i] = alist.get(i);				
		}
		
		return arr;
	}
	
	
	/**
	 * Saves the current System.err and points System.err at a fresh buffer. runProcess calls this
	 * before each command, so only that command's error output is captured.
	 */
	public static void setUpCLErrOutput()
	{	
		systemErrOut = System.err;
		errOut = new ByteArrayOutputStream();	
		System.setErr(new PrintStream(errOut));
	}
	
	/**
	 * Clears and drops the buffer, then restores stderr. errOut is null afterwards, and cleanUp
	 * checks that to know whether a redirect is still open.
	 */
	public static void tearDownCLErrOutput()
	{	
		errOut.reset();
		errOut = null;		
		// systemErrOut is typed OutputStream, so it is wrapped in a new PrintStream. The next
		// setup saves that wrapper in turn, adding one layer around the earlier stream on each
		// call.
		System.setErr(new PrintStream(systemErrOut));	
	}

	
	/**
	 * Returns true when the captured text contains any listed fragment as a case-sensitive
	 * substring. It does not know which negative test called it, so a step passes on any listed
	 * message, not only the one its section names. Empty text matches nothing and gives false.
	 */
	public static boolean verifyException(String exceptionString)
	{
		// Check to make sure that we have the correct exception
		
			// No Command Exception
			if  (exceptionString.contains("Command must be specified"))
			{
				return true;
			}
			
			// No DomainID Exception
			if  (exceptionString.contains("DomainID must be set"))
			{
				return true;
			}
	
			// Node Exists Exception
			
				if  (exceptionString.contains("Node [3:aNode@testing.dradavia.org] already exists"))
				{
					return true;
				}
	
			// Access Denied Exception
	
				if  (exceptionString.contains("Access Denied"))
				{
					return true;
				}
	
			// Node Not Found Exception
			if  (exceptionString.contains("Remote domain node [3:rNode@testing.dradavia.org] not found"))
			{
				return true;
			}
	
			// Node Not Found Exception
			if  (exceptionString.contains("Remote domain node [3:rNode5@testing.dradavia.org] not found"))
			{
				return true;
			}
	
			// Node Not Found Exception
			if  (exceptionString.contains("Node [3:sNode@testing.dradavia.org] not found"))
			{
				return true;
			}
	
			// Credentials Not Found Exception
			if  (exceptionString.contains("Node [3:aNode@testing.dradavia.org] secret type 2 not found"))
			{
				return true;
			}
	
			// Permission Not Found Exception
			if  (exceptionString.contains("Node [3:aNode@testing.dradavia.org] does not contain permission <128> in pgid 1"))
			{
				return true;
			}
	
			// PGID Not Found Exception
			if  (exceptionString.contains("Node [3:aNode@testing.dradavia.org] does not contain permission <130> in pgid 3"))
			{
				return true;
			}
	
			// Group Not Found Exception
			if  (exceptionString.contains("Secure group node [3:sNode@testing.dradavia.org] not found"))
			{
				return true;
			}
	
			// Not Member Exception
			if  (exceptionString.contains("Node [3:aNode@testing.dradavia.org] not a member of [3:sNode@testing.dradavia.org]"))
			{
				return true;
			}
	
			// Authentication Node Not Found Exception
			if  (exceptionString.contains("Authentication node [3:rNode@testing.dradavia.org] not found"))
			{
				return true;
			}
	
			// Local Not Found Exception
			if  (exceptionString.contains("Local Node [3:lNode@testing.dradavia.org] not found"))
			{
				return true;
			}
			
			// Remote Node Not Found Exception
			if  (exceptionString.contains("Domain Node [3:rNode5@testing.dradavia.org] not found"))
			{
				return true;
			}
	
			// Initiator Not Found Exception
			if  (exceptionString.contains("Initiator [3:aNode4@testing.dradavia.org] not found"))
			{
				return true;
			}
	
			// Invalid Group Config Exception
			if  (exceptionString.contains("Invalid group config format"))
			{
				return true;
			}
			
			// Invalid Credentials Exception
			if  (exceptionString.contains("Invalid credentials format"))
			{
				return true;
			}
			
			// Invalid Permission Exception
			if  (exceptionString.contains("Invalid permission format"))
			{
				return true;
			}

			// Node Not Found Exception
			if  (exceptionString.contains("Node [3:rNode@testing.dradavia.org] not found"))
			{
				return true;
			}
			
			return false;
	}
	
	/**
	 * Runs one DomainManage command and turns its stderr output into pass or fail. With false,
	 * empty output passes, and any output is echoed to stdout before returning false. With true,
	 * empty output fails, and otherwise verifyException decides. Every return path restores
	 * System.err first.
	 */
	private static boolean runProcess(boolean shouldThrowException, String... args)
	{

		// Set up the error output stream
		
			setUpCLErrOutput();
		
		// Call setUpArgs prior to sending them to DomainManage
		
			String[] amalgamatedArguments = setUpArgs(args);
		
		// Send the arguments (with appended default parameters) to DomainManage
		
			try {
				// Anything thrown is swallowed; only the stderr text captured during the call is
				// checked below.
				DomainManage.execute(amalgamatedArguments);
		    } catch (Exception e) {}
		    
		
		// Verify the output of the call was correct
		
		if (shouldThrowException == false) // No exception expected.  Check output.
		{
			// error stream is empty and it should be, return true
			
				if (errOut.toString().equals("") || errOut.toString().equals(null))
				{
					tearDownCLErrOutput();
					return true;
				}
				else // an exception was found but shouldn't have been, return false
				{
					// The unexpected text goes to stdout, because stderr is still redirected into
					// the buffer at this point.
					System.out.println(errOut.toString());
					tearDownCLErrOutput();
					return false;
				}
		}
		else // shouldThrowException == true .  Verify the correct exception was thrown
		{
			// No exception was reported but one was expected, return false

				if (errOut.toString().equals("") || errOut.toString().equals(null))
				{
					// An expected error that produced no stderr output counts as a failure.
					tearDownCLErrOutput();
					return false;
				}
			
			// Check that the reported exception is the expected one
				
				tempErrorStream = errOut.toString();
				// The text is copied before teardown, because tearDownCLErrOutput resets and drops
				// the buffer it comes from.
				tearDownCLErrOutput();

				if (verifyException(tempErrorStream) == true)
				{
					return true;
				}
					else
					{
						// Exception thrown did not match anything expected
						return false;
					}	
		}

	}
	
    /**
     * Removes every node with wildcards through an ordinary runProcess call, restores System.err
     * if a redirect is still open, and prints the stop marker. main's finally block calls it, and
     * the shutdown hook calls it again.
     */
    private void cleanUp()
    {
    	System.out.println("clean up...");
    	
		//***** DELETE ALL REMAINING NODE INFORMATION INFO
		runProcess(false, "remove", "--authid", "*", "--domainid", "*", "--groupid", "*", "--verbose", "--noprompt");			

		// errOut is non-null only when a runProcess call left before reaching its teardown.
		if (errOut != null)
		{
			tearDownCLErrOutput();
		}

        System.out.println("<<<stopped>>>");
    }

    /**
     * Reads -database and -routines into static fields. -help or -h prints help and exits with
     * status 1, and any other word prints help and throws. Values are read with args[++i], so a
     * flag given last throws ArrayIndexOutOfBoundsException, which main reports with exit code
     * 500.
     */
    private void parseCommandLine(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-database")) {
				DBNAME = args[++i];	
			} else if (args[i].equals("-routines")) {
				ROUTINESJAR = args[++i];
			} else if (args[i].equals("-help") || args[i].equals("-h")) { 
				printHelp();
				// System.exit here skips main's finally block, but the shutdown hook registered
				// earlier still calls cleanUp.
				System.exit(1);
			} else {
				System.out.println("\r\nInvalid parameter " +args[i]+".");
				printHelp();
				throw new Exception ("Illegal parameter.");
			}
		}
		
		// The database name must be non-null and non-empty, whereas the routines name below is
		// only checked for null.
		if (DBNAME == null || DBNAME.equals("")) {
			System.out.println("USAGE: Specify database name.");
			printHelp();
			throw new Exception("Illegal database name option.");
		} 
		
		if (ROUTINESJAR == null) {
			System.out.println("USAGE: Specify the file name of the Routines Jar to use with the JavaDB domain storage.");
			printHelp();
			throw new Exception("Illegal routines option.");
		} 
      	
    	return;   	
    }

    private void printHelp() {
    	System.out.println("\nOptions:");
    	System.out.println("\t-help Displays this help message.");
    	System.out.println("\t-database [string] Required. Name of the domain storage.");
    	System.out.println("\t-routines [string] Required. File name of Domain Storage JavaDB Routines Jar.");
    	 
    	return;   	
    }
	
	/**
	 * Prints the database name, jar name and test inputs, so a run's log shows which values it
	 * used.
	 */
	public void printCommands()
	{
	      String cmds = "Commands and Defaults:\n" +
	      				"\tdatabase:                "+DBNAME+"\n" +
	      				"\troutinesJar:             "+ROUTINESJAR+"\n" +		      				
	      				"\tpermissionsFormats: \t "+permissionFormat+", "+permissionFormat2+", "+permissionFormat3+"\n" +
				      	"\tpermissionFiles:\t "+permissionFileURL+", "+permissionFileURL2+"\n" +
				      	"\tcredentialsFormat:\t "+credentialsAuthFormat+","+credentialsAuthFormat2+credentialsGroupFormat+","+credentialsGroupFormat2+credentialsDomainFormat+","+credentialsDomainFormat2+"\n" +
				      	"\tcredentialsFile:\t "+credentialsAuthFileURL+","+credentialsAuth2FileURL+credentialsGroupFileURL+","+credentialsGroup2FileURL+credentialsDomainFileURL+","+credentialsDomain2FileURL+"\n" +
				      	"\tgroupConfigFormat:\t "+groupConfigFormat+"\n" +
				      	"\timportFiles:\t \t "+importFile+", "+importFile2+"\n" +
				      	"\texportFile:\t \t "+exportFile+"\n";
	      
	      System.out.println(cmds);
	      
	}

    /**
     * Non-static inner thread bound to the test instance that registered it. At JVM shutdown it
     * runs that instance's cleanUp.
     */
    public class ShutdownHook extends Thread
    {
        @Override
        public void run()
        {
        	// The qualified this refers to the enclosing test instance, whose cleanUp uses the
        	// shared static error buffer.
        	DomainManagementCLTest.this.cleanUp();
        }
    }        
}
