/*
 * Runs one domain-storage management command from the command line and turns its outcome into a
 * process exit code. execute builds an instance, which parses the arguments. executeTransaction
 * then loads a DomainFactory, creates a plain or transactional manager, starts it, and hands it to
 * transaction, which dispatches on the command name to one command method. Each command expands
 * its ID options into closeable sequences through getIDsWithWildcard and calls small per-node
 * helpers; each helper makes one manager call, bumps the shared count on success, and turns
 * expected not-found, already-exists or not-member exceptions into messages in the shared errors
 * list. Commands print a summary of count from a finally block, and execute prints the collected
 * errors and returns 2 when there are any.
 */
package org.dradavia.core.domain.cl;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.dradavia.core.domain.AccessDeniedException;
import org.dradavia.core.domain.AlreadyExistsException;
import org.dradavia.core.domain.CloseableIterable;
import org.dradavia.core.domain.CredentialSet;
import org.dradavia.core.domain.CredentialsNotFoundException;
import org.dradavia.core.domain.DomainFactory;
import org.dradavia.core.domain.DomainFactoryLoader;
import org.dradavia.core.domain.DomainManagementException;
import org.dradavia.core.domain.DomainManager;
import org.dradavia.core.domain.EnterpriseDomainManager;
import org.dradavia.core.domain.GroupNotFoundException;
import org.dradavia.core.domain.InitiatorNotFoundException;
import org.dradavia.core.domain.LocalNotFoundException;
import org.dradavia.core.domain.ManagementAuthenticationNode;
import org.dradavia.core.domain.ManagementRemoteDomainNode;
import org.dradavia.core.domain.ManagementSecureGroupNode;
import org.dradavia.core.domain.NodeType;
import org.dradavia.core.domain.NotFoundException;
import org.dradavia.core.domain.NotMemberException;
import org.dradavia.core.domain.PGIDNotFoundException;
import org.dradavia.core.domain.PermissionNotFoundException;
import org.dradavia.core.domain.format.DefaultFactory;
import org.dradavia.core.domain.format.FormatLoader;
import org.dradavia.core.domain.io.DomainExporter;
import org.dradavia.core.domain.io.DomainImporter;
import org.dradavia.core.domain.io.DomainJson;
import org.dradavia.core.domain.io.DomainWriter;
import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.security.DOFPermission;
import org.dradavia.core.oal.security.DOFPermissionSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds the parsed arguments, the success counter and the error list for exactly one
 * command run. execute creates a fresh instance on every call, so count and errors never carry
 * over from one run to the next, even when execute is called several times in the same JVM.
 */
public class DomainManage {
    /**
     * This timeout is passed to start() for both manager kinds.
     */
    private static final int START_TIMEOUT = 30000;

    /**
     * Printed as is by version(), which runs only when --version is given without --help.
     */
    public final static String VERSION = "Version 3.0.0";

    /**
     * Every console message is also logged here: println and print log at info, printVerbose at
     * trace and printErr at error. The log therefore keeps a record of the run even when --silent
     * hides the console output.
     */
    private static final Logger logger = LoggerFactory.getLogger(DomainManage.class);

    /**
     * This package-private hook stays null unless set. loadFactory returns it only when
     * DomainFactoryLoader.load throws.
     */
    static DomainFactory defaultFactory = null;

    /**
     * Package-private, so code in the same package can install a fallback before calling execute.
     * The field is static, so the value applies to every later run in the same JVM until it is set
     * again.
     */
    static void setDefaultFactory(DomainFactory factory) {
        defaultFactory = factory;
    }

    /**
     * System.exit ends the JVM with execute's code, so main never returns normally. Code that
     * needs the exit code without ending the process calls execute directly instead.
     */
    public static void main(String args[]) throws Exception {
        System.exit(execute(args));
    }

    /**
     * Every Exception from parsing, factory loading or the command itself is caught below and
     * becomes exit code 1. Throwables that are not Exceptions are not caught and pass through. The
     * return value is the whole result, because errors are printed here and not returned.
     */
    public static int execute(String [] args) {
        // The flag is parsed from the raw args before the constructor runs. This way --silent
        // still hides the fatal message when argument parsing itself throws.
        boolean silent = DomainManageArguments.parseFlag(args, "--silent");

        try {
            // Constructing the instance parses the arguments, so a ParseException lands in the
            // catch below and yields exit code 1 before any manager exists.
            DomainManage main = new DomainManage(args);
            // Recorded errors do not throw. They stay in the instance and are read back right
            // after this call returns.
            main.executeTransaction();

            // This is the live field, not a copy, so it holds every message the command added,
            // including those added inside finally blocks and by the import listener.
            List<String> errors = main.getErrors();

            // The exit codes are: 0 when everything succeeded, 2 when the command ran but recorded
            // errors, and 1 when an exception escaped. Exit code 1 covers bad arguments and
            // unknown commands.
            if (errors.size() > 0) {
                // Each error goes through printErr, so it reaches stderr and the error log even
                // with --silent. Only the fatal path below checks the silent flag.
                for (String error : errors) {
                    printErr("ERROR: " + error, null);
                }
                // Exit code 2 is returned even when the command also printed a success count, for
                // example when 5 of 6 adds worked and one ID already existed.
                return 2;
            }
            else return 0;
        }
        catch (Exception ex) {
            if (!silent) {
                // On stderr this prints the exception's message and the messages of its causes,
                // not a stack trace. The full trace goes to the log through logger.error.
                printErr("Fatal error", ex);
                printErr("Use --help for usage.", null);
            }
            return 1;
        }
    }

    /**
     * Writes to the log and to stderr regardless of --silent. execute applies the silent check
     * itself on the fatal path.
     */
    private static void printErr(String text, Exception ex) {
        // When an exception is given, the logger receives the throwable itself, so the log gets
        // the stack trace while stderr below gets only messages.
        if (ex != null) logger.error(text, ex);
        else logger.error(text);

        // print rather than println, so the exception message and the first cause line can follow
        // on the same line. The println at the end closes whatever line is open.
        System.err.print(text);

        if (ex != null) {
            // For example, an exception with message "load failed" whose cause has message "no
            // file" prints "Fatal error: load failed" on one line and "Caused by: no file" on the
            // next.
            System.err.print(": " + ex.getMessage());

            Throwable cause = ex.getCause();

            // Walks the whole cause chain, printing one "Caused by" line for each cause that has a
            // message. Causes without a message are passed over, but the walk continues past them.
            while (cause != null) {
                if (cause.getMessage() != null) {
                    System.err.println();
                    System.err.print("Caused by: " + cause.getMessage());
                }

                // The walk ends when getCause returns null. Each cause is visited once per step,
                // so a chain of three causes prints up to three extra lines.
                cause = cause.getCause();
            }
        }

        // Ends the last line in every case, including when no exception was passed and only the
        // text was printed.
        System.err.println();
    }

    /**
     * Set once in the constructor and never replaced. Every command reads its options from it, so
     * a run sees exactly the flags given on its command line.
     */
    private final DomainManageArguments arguments;

    /**
     * Arguments are parsed here, so bad arguments throw ParseException before any storage is
     * opened.
     */
    private DomainManage(String[] args) throws DomainManageArguments.ParseException {
        // A ParseException from here propagates out of the constructor to execute, which reports
        // it as a fatal error with exit code 1.
        this.arguments = new DomainManageArguments(args);
    }

    //
    // Members

    private int count = 0;
    /**
     * Each message added here is printed by execute and turns the exit code into 2. This list and
     * count belong to one instance, which runs one command. Each command adds to count on every
     * successful step and prints it from a finally block, so a partial count appears even when the
     * command throws.
     */
    private final List<String> errors = new ArrayList<String>();

    //
    // Accessors

    public List<String> getErrors() {
        // Returns the live list rather than a copy. Adding to it from outside changes what execute
        // prints and turns the exit code into 2.
        return errors;
    }

    //
    // Controls

    public void executeTransaction() throws Exception {
        // Help and version return before the command and domain checks, so they work without a
        // domain. Help with a command prints that command's usage. Help alone takes precedence
        // over --version.
        if (arguments.isHelp() && arguments.getCommand() != null) {
            commandUsage(arguments.getCommand());
            return;
        }
        else if (arguments.isHelp()) {
            // Reached for --help without a command. It prints static text and the factories' help
            // lines, and touches no storage.
            generalUsage();
            return;
        }
        else if (arguments.isVersion()) {
            // Reached only when --help is absent. Like the help branches it is static, so no
            // factory is loaded and no manager is created.
            version();
            return;
        }

        // Both checks throw, which execute turns into exit code 1.
        if (arguments.getCommand() == null) throw new IllegalArgumentException("Command must be specified.");
        // The command check runs first, so when neither a command nor a domain is given, the
        // message names the missing command.
        if (arguments.getDomain() == null) throw new IllegalArgumentException("DomainID must be set.");

        // Loading happens only after the argument checks pass, so input missing a command or
        // domain never reaches the factory loader.
        DomainFactory factory = loadFactory();

        if (arguments.isTrans()) {
            // The manager is created over System.in and System.out, so the storage layer can use
            // the console. The raw args are passed along for factory-specific options.
            EnterpriseDomainManager manager = factory.createEnterpriseDomainManager(arguments.getDomain(), arguments.getArgs(), System.in, System.out);

            try {
                // start runs before beginTransaction. A failure in either call still lands in the
                // catch below, which attempts a rollback before rethrowing.
                manager.start(START_TIMEOUT);
                // From here every manager call the command makes belongs to this one transaction,
                // until commit or rollback below ends it.
                manager.beginTransaction();

                // An EnterpriseDomainManager is passed where a DomainManager is expected, so the
                // command code is identical in both modes. Only commit and rollback differ.
                transaction(manager);

                // Recorded errors roll back the whole transaction, not just exceptions. One
                // missing node out of fifty leaves storage unchanged. The same non-empty list
                // makes execute return exit code 2.
                if (errors.size() > 0) {
                    // Printed through println, so --silent hides this line. The errors themselves
                    // still reach stderr from execute.
                    println(errors.size() + " errors found. Rolling back changes.");
                    manager.rollback();
                } else manager.commit();
            }
            catch (Exception ex) {
                // Shown only with --verbose. execute prints the same exception again as the fatal
                // error, so it is not lost in normal mode.
                printVerbose("Failed with exception: " + ex, ex);
                printVerbose("Rolling back changes.");

                // A failure during rollback is swallowed so that the original exception is the one
                // rethrown and reported.
                try { manager.rollback(); }
                catch (Exception ex2) { }

                // Rethrown unchanged, so execute reports it and returns 1 even if errors also
                // holds messages from steps before the failure.
                throw ex;
            }
            finally {
                // destroy runs on every path: after commit, after rollback, and when an exception
                // is rethrown.
                manager.destroy();
            }
        }
        else {
            // Without --trans each manager call takes effect as it is made. Recorded errors and
            // exceptions leave earlier changes in place.
            DomainManager manager = factory.createDomainManager(arguments.getDomain(), arguments.getArgs(), System.in, System.out);

            try {
                // No transaction is begun in this mode. A failure after some calls have succeeded
                // leaves those changes stored.
                manager.start(START_TIMEOUT);

                transaction(manager);
            }
            catch (Exception ex) {
                printVerbose("Failed with exception: " + ex, ex);
                // There is no rollback here, so the exception is only logged verbosely and passed
                // up to execute.
                throw ex;
            }
            finally {
                // destroy runs after a normal finish, after recorded errors and after an exception
                // alike.
                manager.destroy();
            }
        }
    }

    /**
     * Called once per run with a started manager. The command methods never start, commit, roll
     * back or destroy it; executeTransaction owns its life cycle.
     */
    private void transaction(DomainManager manager) throws Exception {
        // Never null here, because executeTransaction threw before loading the factory when no
        // command was given.
        String command = arguments.getCommand();

        // Command names are matched exactly and case-sensitively. Anything else throws.
        if (command.equals("add")) add(manager);
        else if (command.equals("remove")) remove(manager);
        else if (command.equals("addto")) addTo(manager);
        else if (command.equals("removefrom")) removeFrom(manager);
        else if (command.equals("grant")) grant(manager);
        else if (command.equals("revoke")) revoke(manager);
        else if (command.equals("set")) set(manager);
        else if (command.equals("clear")) clear(manager);
        else if (command.equals("setdomain")) setDomain(manager);
        else if (command.equals("cleardomain")) clearDomain(manager);
        else if (command.equals("setgroup")) setGroup(manager);
        else if (command.equals("enable")) enable(manager);
        else if (command.equals("disable")) disable(manager);
        else if (command.equals("get")) get(manager);
        else if (command.equals("list")) list(manager);
        else if (command.equals("import")) _import(manager);
        else if (command.equals("export")) export(manager);
        else throw new Exception("Unknown command: " + command);
    }

    //
    // Commands

    public void add(DomainManager manager) throws Exception {
        // All three wildcard checks run before any node is added, so a wildcard in any one list
        // rejects the whole command with exit code 1.
        if (arguments.getAuthIDs().isWildcard()) throw new IllegalArgumentException("Cannot add wildcard authID.");
        if (arguments.getDomainIDs().isWildcard()) throw new IllegalArgumentException("Cannot add wildcard domainID.");
        if (arguments.getGroupIDs().isWildcard()) throw new IllegalArgumentException("Cannot add wildcard groupID.");

        // The explicit lists are walked directly through getIDs instead of getIDsWithWildcard,
        // since wildcards were refused above and there is nothing to close.
        DomainManageArguments.NodeIDList authIDs = arguments.getAuthIDs();
        DomainManageArguments.NodeIDList groupIDs = arguments.getGroupIDs();
        DomainManageArguments.NodeIDList domainIDs = arguments.getDomainIDs();

        // isFlag limits the message to the types named on the command line. The number printed is
        // the requested count; the final summary shows how many adds actually succeeded.
        if (arguments.getAuthIDs().isFlag()) printVerbose(String.format("Adding %d auth node(s).", authIDs.size()));
        if (arguments.getDomainIDs().isFlag()) printVerbose(String.format("Adding %d domain node(s).", domainIDs.size()));
        if (arguments.getGroupIDs().isFlag()) printVerbose(String.format("Adding %d group node(s).", groupIDs.size()));

        try {
            for (DOFObjectID.Authentication id : authIDs.getIDs()) {
                // Auth nodes are added first, then domain nodes, then group nodes. An exception
                // from any add stops the remaining ones, while a duplicate is only recorded and
                // the loop goes on.
                addNode(manager, NodeType.AUTHENTICATION, id, arguments.isForce());
            }

            for (DOFObjectID.Authentication id : domainIDs.getIDs()) {
                addNode(manager, NodeType.REMOTE_DOMAIN, id, arguments.isForce());
            }

            for (DOFObjectID.Authentication id : groupIDs.getIDs()) {
                addNode(manager, NodeType.SECURE_GROUP, id, arguments.isForce());
            }
        }
        finally {
            // The summary is printed from finally, so a partial count appears even when a later
            // add throws.
            println(String.format("Added %d node(s).", count));
        }
    }

    public void remove(DomainManager manager) throws Exception {
        // Three separate iterables are built, one per type, because removeNode must know which
        // remove call to make for each ID. A single merged sequence would lose that.
        CloseableIterable<DOFObjectID.Authentication> authIDs = getIDsWithWildcard(manager, arguments.getAuthIDs(), null, null);
        CloseableIterable<DOFObjectID.Authentication> domainIDs = getIDsWithWildcard(manager, null, arguments.getDomainIDs(), null);
        CloseableIterable<DOFObjectID.Authentication> groupIDs = getIDsWithWildcard(manager, null, null, arguments.getGroupIDs());

        // The verbose lines are printed after the iterables are built, so a failure opening a
        // wildcard storage iterable happens before any message appears.
        if (arguments.getAuthIDs().isFlag()) printVerbose(String.format("Removing %s auth node(s).", arguments.getAuthIDs().getCountString()));
        if (arguments.getDomainIDs().isFlag()) printVerbose(String.format("Removing %s domain node(s).", arguments.getDomainIDs().getCountString()));
        if (arguments.getGroupIDs().isFlag()) printVerbose(String.format("Removing %s auth node(s).", arguments.getGroupIDs().getCountString()));

        try {
            for (Iterator<DOFObjectID.Authentication> it = authIDs.iterator(); it.hasNext();) {
                DOFObjectID.Authentication id = it.next();
                // A missing node is recorded and the loop continues. Any other exception leaves
                // the loops, and the finally block still prints the count and closes all three
                // iterables.
                removeNode(manager, id, NodeType.AUTHENTICATION);
            }

            for (Iterator<DOFObjectID.Authentication> it = domainIDs.iterator(); it.hasNext();) {
                DOFObjectID.Authentication id = it.next();
                removeNode(manager, id, NodeType.REMOTE_DOMAIN);
            }

            for (Iterator<DOFObjectID.Authentication> it = groupIDs.iterator(); it.hasNext();) {
                DOFObjectID.Authentication id = it.next();
                removeNode(manager, id, NodeType.SECURE_GROUP);
            }
        }
        finally {
            // The summary is printed first, then every iterable is closed, including those already
            // exhausted.
            println(String.format("Removed %d node(s). ", count));
            authIDs.close();
            domainIDs.close();
            groupIDs.close();
        }
    }

    /**
     * Prints the selected nodes as JSON chunks. getNode bumps count before returning, so the first
     * printed node sees count 1 and gets no separator, the second sees 2 and gets one.
     */
    public void get(DomainManager manager) throws Exception {
        CloseableIterable<DOFObjectID.Authentication> authIDs = getIDsWithWildcard(manager, arguments.getAuthIDs(), null, null);
        CloseableIterable<DOFObjectID.Authentication> domainIDs = getIDsWithWildcard(manager, null, arguments.getDomainIDs(), null);
        CloseableIterable<DOFObjectID.Authentication> groupIDs = getIDsWithWildcard(manager, null, null, arguments.getGroupIDs());

        if (arguments.getAuthIDs().isFlag()) printVerbose(String.format("Getting %s auth node(s).", arguments.getAuthIDs().getCountString()));
        if (arguments.getDomainIDs().isFlag()) printVerbose(String.format("Getting %s domain node(s).", arguments.getDomainIDs().getCountString()));
        if (arguments.getGroupIDs().isFlag()) printVerbose(String.format("Getting %s auth node(s).", arguments.getGroupIDs().getCountString()));

        try {
            for (Iterator<DOFObjectID.Authentication> it = authIDs.iterator(); it.hasNext();) {
                DOFObjectID.Authentication id = it.next();

                // getNode returns null for a missing node or a null rendering, and neither case
                // changes count, so the separator logic stays aligned with what was printed.
                String json = getNode(manager, id, NodeType.AUTHENTICATION);

                if (json != null) {
                    // Example: three found nodes print A, then ",\nB", then ",\nC". count spans
                    // all three type loops, so nodes of different types join into one
                    // comma-separated run.
                    if (count > 1) json = ",\n" + json;

                    print(json);
                }
            }

            for (Iterator<DOFObjectID.Authentication> it = domainIDs.iterator(); it.hasNext();) {
                DOFObjectID.Authentication id = it.next();

                String json = getNode(manager, id, NodeType.REMOTE_DOMAIN);

                if (json != null) {
                    if (count > 1) json = ",\n" + json;

                    print(json);
                }
            }

            for (Iterator<DOFObjectID.Authentication> it = groupIDs.iterator(); it.hasNext();) {
                DOFObjectID.Authentication id = it.next();

                String json = getNode(manager, id, NodeType.SECURE_GROUP);

                if (json != null) {
                    if (count > 1) json = ",\n" + json;

                    print(json);
                }
            }
        }
        finally {
            // Closes the line left open by print, since the JSON chunks carry no trailing newline.
            println("");
            println(String.format("Got %d node(s). ", count));
            authIDs.close();
            domainIDs.close();
            groupIDs.close();
        }
    }

    /**
     * Every auth node is paired with every group. For example, 2 auth IDs and 3 group IDs make 6
     * addToGroup calls, and count grows only for the successful ones.
     */
    public void addTo(DomainManager manager) throws Exception {
        CloseableIterable<DOFObjectID.Authentication> authIDs = getIDsWithWildcard(manager, arguments.getAuthIDs(), null, null);

        // Declared outside the try so the finally block can close the group iterable still open
        // when an exception leaves the inner loop.
        CloseableIterable<DOFObjectID.Authentication> groupIDs = null;

        printVerbose(String.format("Adding %s auth node(s) to %s group node(s).", arguments.getAuthIDs().getCountString(), arguments.getGroupIDs().getCountString()));

        try {
            // Membership conflicts count as errors only when both lists are explicit. With a
            // wildcard on either side, auth nodes already in a group are skipped quietly. For
            // example, a wildcard authid with one group adds every auth node not yet in that
            // group, with no error for those already in it.
            boolean errorIfAlreadyInGroup = !arguments.getAuthIDs().isWildcard() && !arguments.getGroupIDs().isWildcard();

            for (Iterator<DOFObjectID.Authentication> authIt = authIDs.iterator(); authIt.hasNext();) {
                DOFObjectID.Authentication authID = authIt.next();

                // Recreated for each auth node since its iterator can only be consumed once
                groupIDs = getIDsWithWildcard(manager, null, null, arguments.getGroupIDs());

                for (Iterator<DOFObjectID.Authentication> groupIt = groupIDs.iterator(); groupIt.hasNext();) {
                    DOFObjectID.Authentication groupID = groupIt.next();

                    // A missing auth node or missing group is always recorded. Only the
                    // already-a-member case depends on the flag computed above.
                    addToGroup(manager, authID, groupID, errorIfAlreadyInGroup);
                }

                // Each per-auth group iterable is closed once its auth node is done. The finally
                // block covers the one still open if an exception leaves the loop.
                groupIDs.close();
            }
        }
        finally {
            println(String.format("Added auth node(s) to group(s): %d", count));
            authIDs.close();
            // Still null only when the auth sequence produced no IDs, because then no group
            // iterable was ever built.
            if (groupIDs != null) groupIDs.close();
        }
    }

    /**
     * Unlike addTo, the groups are not expanded through getIDsWithWildcard. A group wildcard uses
     * the auth node's own membership and an explicit list is read from the arguments, so only the
     * auth iterable needs closing.
     */
    public void removeFrom(DomainManager manager) throws Exception {
        CloseableIterable<DOFObjectID.Authentication> authIDs = getIDsWithWildcard(manager, arguments.getAuthIDs(), null, null);

        printVerbose(String.format("Removing %s auth node(s) from %s group node(s).", arguments.getAuthIDs().getCountString(), arguments.getGroupIDs().getCountString()));

        try {
            // This is the same rule as in addTo: "not a member" is an error only when both the
            // auth and the group lists are explicit.
            boolean errorIfNotInGroup = !arguments.getAuthIDs().isWildcard() && !arguments.getGroupIDs().isWildcard();

            for (Iterator<DOFObjectID.Authentication> authIt = authIDs.iterator(); authIt.hasNext();) {
                DOFObjectID.Authentication authID = authIt.next();

                // With a group wildcard, the groups come from the auth node's own membership list,
                // so only groups it belongs to are visited.
                if (arguments.getGroupIDs().isWildcard()) {
                    // Nothing in this method catches an exception from this lookup, so a failure
                    // reading the auth node here ends the command instead of being recorded.
                    ManagementAuthenticationNode node = manager.getAuthenticationNode(authID);

                    // These groups come from the node's own membership. The error flag is false
                    // whenever this branch runs, because the group list is a wildcard.
                    for (DOFObjectID.Authentication groupID : node.getGroups()) {
                        removeFromGroup(manager, authID, groupID, errorIfNotInGroup);
                    }
                }
                else {
                    // Every listed group is tried for each auth node, so a group that does not
                    // exist is recorded once per auth node: one missing group with 3 auth nodes
                    // gives 3 messages.
                    for (DOFObjectID.Authentication groupID : arguments.getGroupIDs().getIDs()) {
                        removeFromGroup(manager, authID, groupID, errorIfNotInGroup);
                    }
                }
            }
        }
        finally {
            println(String.format("Removed auth node(s) from group(s): %d", count));
            authIDs.close();
        }
    }

    public void grant(DomainManager manager) throws Exception {
        // Grant needs concrete permissions and pgids. Only revoke expands wildcards, and it does
        // so against a node's existing permission map.
        if (arguments.getPermissions().isWildcard()) throw new IllegalArgumentException("Wildcard permission cannot be granted.");
        if (arguments.getPgids().isWildcard()) throw new IllegalArgumentException("Wildcard pgid cannot be granted.");

        // Auth and group IDs are expanded separately because the duplicate-error flag below
        // depends on which list an ID came from.
        CloseableIterable<DOFObjectID.Authentication> authIDs = getIDsWithWildcard(manager, arguments.getAuthIDs(), null, null);
        CloseableIterable<DOFObjectID.Authentication> groupIDs = getIDsWithWildcard(manager,null, null, arguments.getGroupIDs());

        // Both lists are read once and reused for every node, so every node is given the same
        // permissions in the same pgids.
        List<DOFPermission> perms = arguments.getPermissions().getPerms();
        List<Integer> pgids = arguments.getPgids().getPGIDs();

        // For example, 2 auth IDs and 1 group ID print "3". A wildcard on either side prints
        // "wildcard", because the real count is only known while iterating.
        String nodeCount = (!arguments.getAuthIDs().isWildcard() && !arguments.getGroupIDs().isWildcard())
                ? Integer.toString(arguments.getAuthIDs().size() + arguments.getGroupIDs().size())
                : "wildcard";
        printVerbose(String.format("Granting %s node(s) %d permission(s) in %d pgid(s).", nodeCount, perms.size(), pgids.size()));

        try {
            for (Iterator<DOFObjectID.Authentication> authIt = authIDs.iterator(); authIt.hasNext();) {
                DOFObjectID.Authentication authID = authIt.next();

                for (DOFPermission perm : perms) {
                    // Every node gets every permission in every pgid. For example, 2 nodes, 3
                    // permissions and 2 pgids make 12 grant calls, and count includes only the
                    // successful ones.
                    for (Integer pgid : pgids) {
                        // An already-granted permission counts as an error only for an explicit ID
                        // list.
                        grantNodePermission(manager, authID, perm, pgid, !arguments.getAuthIDs().isWildcard());
                    }
                }
            }

            // Group nodes are handled after all auth nodes. If an auth grant throws, no group
            // receives anything and the finally block prints the partial count.
            for (Iterator<DOFObjectID.Authentication> groupIt = groupIDs.iterator(); groupIt.hasNext();) {
                DOFObjectID.Authentication groupID = groupIt.next();

                for (DOFPermission perm : perms) {
                    for (Integer pgid : pgids) {
                        grantNodePermission(manager, groupID, perm, pgid, !arguments.getGroupIDs().isWildcard());
                    }
                }
            }
        }
        finally {
            println(String.format("Granted %d permission(s).", count));
            authIDs.close();
            groupIDs.close();
        }
    }

    /**
     * The per-node work is in revokeFromNode, which reads the permission and pgid options itself.
     * This method supplies only the node IDs, their type and whether the ID list was explicit.
     */
    public void revoke(DomainManager manager) throws Exception {
        CloseableIterable<DOFObjectID.Authentication> authIDs = getIDsWithWildcard(manager, arguments.getAuthIDs(), null, null);
        CloseableIterable<DOFObjectID.Authentication> groupIDs = getIDsWithWildcard(manager, null, null, arguments.getGroupIDs());

        String nodeCount = (!arguments.getAuthIDs().isWildcard() && !arguments.getGroupIDs().isWildcard())
                ? Integer.toString(arguments.getAuthIDs().size() + arguments.getGroupIDs().size())
                : "wildcard";
        printVerbose(String.format("Revoking %s permission(s) in %s pgid(s) from %s node(s)", arguments.getPermissions().getCountString(), arguments.getPgids().getCountString(), nodeCount));

        try {
            for (Iterator<DOFObjectID.Authentication> authIt = authIDs.iterator(); authIt.hasNext();) {
                DOFObjectID.Authentication authID = authIt.next();

                // The type is passed so getPermissionMap knows whether to read an auth node or a
                // group node when a wildcard must be expanded against the node's map.
                revokeFromNode(manager, authID, NodeType.AUTHENTICATION, !arguments.getAuthIDs().isWildcard());
            }

            for (Iterator<DOFObjectID.Authentication> groupIt = groupIDs.iterator(); groupIt.hasNext();) {
                DOFObjectID.Authentication groupID = groupIt.next();

                revokeFromNode(manager, groupID, NodeType.SECURE_GROUP, !arguments.getGroupIDs().isWildcard());
            }
        }
        finally {
            println(String.format("Revoked %d permission(s).", count));
            authIDs.close();
            groupIDs.close();
        }
    }

    public void set(DomainManager manager) throws Exception {
        if (arguments.getSecrets().isWildcard()) throw new IllegalArgumentException("Wildcard secret cannot be set.");

        // Validation runs before any node is touched, so a malformed secret fails the whole
        // command with nothing changed.
        arguments.getSecrets().validate();

        // One merged sequence is enough here because storing credentials does not depend on the
        // node type. With any wildcard, every stored node of that type is visited.
        CloseableIterable<DOFObjectID.Authentication> nodes = getIDsWithWildcard(manager, arguments.getAuthIDs(), arguments.getDomainIDs(), arguments.getGroupIDs());

        // Example: 2 auth IDs, 1 domain ID and no group IDs print "3". A wildcard in any of the
        // three lists prints "wildcard" instead.
        String nodeCount = (!arguments.getAuthIDs().isWildcard() && !arguments.getDomainIDs().isWildcard() && !arguments.getGroupIDs().isWildcard())
                ? Integer.toString(arguments.getAuthIDs().size() + arguments.getGroupIDs().size() + arguments.getDomainIDs().size())
                : "wildcard";
        printVerbose(String.format("Setting %s node(s) credentials.", nodeCount));

        try {
            for (Iterator<DOFObjectID.Authentication> nodeIt = nodes.iterator(); nodeIt.hasNext();) {
                DOFObjectID.Authentication nodeID = nodeIt.next();

                // Each node receives every secret first and then every credential, in argument
                // order. Each successful store counts once.
                for (DomainManageArguments.Secret secret : arguments.getSecrets().getSecrets()) {
                    setNodeSecret(manager, nodeID, secret);
                }

                // Each credential is checked against the current node in setNodeCredentials, so a
                // credential whose identity belongs to one node throws AccessDeniedException when
                // it is reached for any other node.
                for (DOFCredentials credentials : arguments.getCredentials()) {
                    setNodeCredentials(manager, nodeID, credentials);
                }
            }
        }
        finally {
            println(String.format("Set %d credentials.", count));
            nodes.close();
        }
    }

    /**
     * The value check runs over the secret list before any iterable is opened, so a rejected
     * secret leaves nothing to close.
     */
    public void clear(DomainManager manager) throws Exception {
        for (DomainManageArguments.Secret secret : arguments.getSecrets().getSecrets()) {
            // clear works by secret type only. A secret carrying a value is rejected before any
            // node is touched.
            if (secret.value != null) throw new IllegalArgumentException("Secret with a value cannot be cleared.");
        }

        // Separate iterables per type again, because getCredentialSet needs the node type to read
        // each node's credential set.
        CloseableIterable<DOFObjectID.Authentication> authIDs = getIDsWithWildcard(manager, arguments.getAuthIDs(), null, null);
        CloseableIterable<DOFObjectID.Authentication> domainIDs = getIDsWithWildcard(manager, null, arguments.getDomainIDs(), null);
        CloseableIterable<DOFObjectID.Authentication> groupIDs = getIDsWithWildcard(manager, null, null, arguments.getGroupIDs());

        String nodeCount = (!arguments.getAuthIDs().isWildcard() && !arguments.getGroupIDs().isWildcard() && !arguments.getDomainIDs().isWildcard())
                ? Integer.toString(arguments.getAuthIDs().size() + arguments.getDomainIDs().size() + arguments.getGroupIDs().size())
                : "wildcard";
        printVerbose(String.format("Clearing %s node(s) credentials.", nodeCount));

        try {
            for (Iterator<DOFObjectID.Authentication> authIt = authIDs.iterator(); authIt.hasNext();) {
                DOFObjectID.Authentication authID = authIt.next();

                // A wildcard secret clears every credential type the node holds; otherwise only
                // the listed types are cleared.
                if (arguments.getSecrets().isWildcard()) {
                    clearNodeSecrets(manager, authID, NodeType.AUTHENTICATION);
                }
                else {
                    for (DomainManageArguments.Secret secret : arguments.getSecrets().getSecrets()) {
                        // The flag is true only for an explicit auth list. With wildcard nodes a
                        // secret type the node lacks is skipped instead of recorded.
                        clearNodeSecret(manager, authID, NodeType.AUTHENTICATION, secret, !arguments.getAuthIDs().isWildcard());
                    }
                }
            }

            for (Iterator<DOFObjectID.Authentication> domainIt = domainIDs.iterator(); domainIt.hasNext();) {
                DOFObjectID.Authentication domainID = domainIt.next();

                if (arguments.getSecrets().isWildcard()) {
                    clearNodeSecrets(manager, domainID, NodeType.REMOTE_DOMAIN);
                }
                else {
                    for (DomainManageArguments.Secret secret : arguments.getSecrets().getSecrets()) {
                        // Same rule as for auth nodes, using the domain list's wildcard state for
                        // the error flag.
                        clearNodeSecret(manager, domainID, NodeType.REMOTE_DOMAIN, secret, !arguments.getDomainIDs().isWildcard());
                    }
                }
            }

            for (Iterator<DOFObjectID.Authentication> groupIt = groupIDs.iterator(); groupIt.hasNext();) {
                DOFObjectID.Authentication groupID = groupIt.next();

                if (arguments.getSecrets().isWildcard()) {
                    clearNodeSecrets(manager, groupID, NodeType.SECURE_GROUP);
                }
                else {
                    for (DomainManageArguments.Secret secret : arguments.getSecrets().getSecrets()) {
                        // Same rule for group nodes. The three loops run in auth, domain, group
                        // order, so an exception in an earlier loop skips the later ones.
                        clearNodeSecret(manager, groupID, NodeType.SECURE_GROUP, secret, !arguments.getGroupIDs().isWildcard());
                    }
                }
            }
        }
        finally {
            println(String.format("Cleared %d credentials.", count));
            authIDs.close();
            domainIDs.close();
            groupIDs.close();
        }
    }

    public void setDomain(DomainManager manager) throws Exception {
        // A wildcard initiator is refused. Leaving --initiator out sets the default local node
        // instead.
        if (arguments.getInitiators().isWildcard()) throw new IllegalArgumentException("Initiator cannot be set to wildcard (exclude --initiator to set the default local node).");

        if (arguments.getAuthIDs().isWildcard())  throw new IllegalArgumentException("Local node cannot be set to wildcard.");
        // Exactly one local node is required. More than one, or none, throws before any domain
        // node is touched.
        if (arguments.getAuthIDs().size() > 1) throw new IllegalArgumentException("Multiple local nodes can not be set for the default or individual initiators.");
        if (arguments.getAuthIDs().size() == 0) throw new IllegalArgumentException("No local node specified.");

        // The single local node is picked before any domain iterable is opened, so the size checks
        // above never leave an iterable unclosed.
        DOFObjectID.Authentication localNode = arguments.getAuthIDs().getIDs().get(0);

        CloseableIterable<DOFObjectID.Authentication> domainIDs = getIDsWithWildcard(manager, null, arguments.getDomainIDs(), null);

        printVerbose(String.format("Setting local nodes of %s domain node(s).", arguments.getDomainIDs().getCountString()));

        try {
            for (Iterator<DOFObjectID.Authentication> domainIt = domainIDs.iterator(); domainIt.hasNext();) {
                DOFObjectID.Authentication domainID = domainIt.next();

                // A null initiator ID selects the domain's default local node.
                if (!arguments.getInitiators().isFlag()) {
                    // None declared, set default
                    setLocalNode(manager, domainID, null, localNode);
                }
                else {
                    // Set local nodes for individual initiators
                    for (DOFObjectID.Authentication initiatorID : arguments.getInitiators().getIDs()) {
                        // Every listed initiator on every domain gets the same local node, so 2
                        // domains and 3 initiators make 6 calls.
                        setLocalNode(manager, domainID, initiatorID, localNode);
                    }
                }
            }
        }
        finally {
            println(String.format("Set %d local node(s).", count));
            domainIDs.close();
        }
    }

    /**
     * Unlike setDomain, a wildcard initiator is accepted here and clears every mapping and the
     * default on each domain.
     */
    public void clearDomain(DomainManager manager) throws Exception {
        CloseableIterable<DOFObjectID.Authentication> domainIDs = getIDsWithWildcard(manager, null, arguments.getDomainIDs(), null);

        printVerbose(String.format("Clearing local nodes of %s domain node(s).", arguments.getDomainIDs().getCountString()));

        try {
            for (Iterator<DOFObjectID.Authentication> domainIt = domainIDs.iterator(); domainIt.hasNext();) {
                DOFObjectID.Authentication domainID = domainIt.next();

                // With a wildcard initiator, every initiator mapping and the default are cleared
                // through clearLocalNodeMap.
                if (arguments.getInitiators().isWildcard()) {
                    // The if has no else, so the initiator branch below runs after this call as
                    // well.
                    clearLocalNodeMap(manager, domainID);
                }

                // Without --initiator, a null initiator ID clears only the default local node of
                // each domain.
                if (!arguments.getInitiators().isFlag()) {
                    // None declared, clear default
                    clearLocalNode(manager, domainID, null);
                }
                else {
                    // Clear local nodes for individual initiators
                    for (DOFObjectID.Authentication initiatorID : arguments.getInitiators().getIDs()) {
                        clearLocalNode(manager, domainID, initiatorID);
                    }
                }
            }
        }
        finally {
            println(String.format("Cleared %d local node(s).", count));
            domainIDs.close();
        }
    }

    /**
     * The same config is applied to every selected group. A missing group is recorded and the
     * remaining groups are still processed.
     */
    public void setGroup(DomainManager manager) throws Exception {
        CloseableIterable<DOFObjectID.Authentication> groupIDs = getIDsWithWildcard(manager, null, null, arguments.getGroupIDs());

        printVerbose(String.format("Setting configs of %s group node(s).", arguments.getGroupIDs().getCountString()));

        try {
            for (Iterator<DOFObjectID.Authentication> groupIt = groupIDs.iterator(); groupIt.hasNext();) {
                DOFObjectID.Authentication groupID = groupIt.next();

                // Without --config, the default group config is applied.
                if (arguments.getConfig() == null) {
                    // None declared, set default
                    setGroupConfig(manager, groupID, DOFAuthenticator.SecureGroupNode.DEFAULT_GROUP_CONFIG);
                }
                else setGroupConfig(manager, groupID, arguments.getConfig());
            }
        }
        finally {
            println(String.format("Set %d group config(s).", count));
            groupIDs.close();
        }
    }

    public void enable(DomainManager manager) throws Exception {
        // A merged sequence is enough because setEnabled takes any node ID without a type, so one
        // loop covers all three types.
        CloseableIterable<DOFObjectID.Authentication> nodes = getIDsWithWildcard(manager, arguments.getAuthIDs(), arguments.getDomainIDs(), arguments.getGroupIDs());

        if (arguments.getAuthIDs().isFlag()) printVerbose(String.format("Enabling %s auth node(s).", arguments.getAuthIDs().getCountString()));
        if (arguments.getDomainIDs().isFlag()) printVerbose(String.format("Enabling %s domain node(s).", arguments.getDomainIDs().getCountString()));
        if (arguments.getGroupIDs().isFlag()) printVerbose(String.format("Enabling %s auth node(s).", arguments.getGroupIDs().getCountString()));

        try {
            for (Iterator<DOFObjectID.Authentication> nodeIt = nodes.iterator(); nodeIt.hasNext();) {
                DOFObjectID.Authentication nodeID = nodeIt.next();

                enableNode(manager, nodeID);
            }
        }
        finally {
            println(String.format("Enabled %d node(s).", count));
            nodes.close();
        }
    }

    /**
     * Mirrors enable with false passed to setEnabled; the two differ only in that value and in
     * their messages.
     */
    public void disable(DomainManager manager) throws Exception {
        CloseableIterable<DOFObjectID.Authentication> nodes = getIDsWithWildcard(manager, arguments.getAuthIDs(), arguments.getDomainIDs(), arguments.getGroupIDs());

        if (arguments.getAuthIDs().isFlag()) printVerbose(String.format("Disabling %s auth node(s).", arguments.getAuthIDs().getCountString()));
        if (arguments.getDomainIDs().isFlag()) printVerbose(String.format("Disabling %s domain node(s).", arguments.getDomainIDs().getCountString()));
        if (arguments.getGroupIDs().isFlag()) printVerbose(String.format("Disabling %s auth node(s).", arguments.getGroupIDs().getCountString()));

        try {
            for (Iterator<DOFObjectID.Authentication> nodeIt = nodes.iterator(); nodeIt.hasNext();) {
                DOFObjectID.Authentication nodeID = nodeIt.next();

                disableNode(manager, nodeID);
            }
        }
        finally {
            println(String.format("Disabled %d node(s).", count));
            nodes.close();
        }
    }

    /**
     * Reads storage directly and ignores any ID values given. count is bumped for each printed ID
     * here rather than through a helper.
     */
    public void list(DomainManager manager) throws Exception {
        // If none of --authid, --domainid or --groupid is given, all three sections are listed.
        // Giving any of them limits the listing to those types. The ID values themselves are not
        // used here.
        boolean all = (!arguments.getAuthIDs().isFlag() && !arguments.getDomainIDs().isFlag() && !arguments.getGroupIDs().isFlag());

        if (all || arguments.getAuthIDs().isFlag()) printVerbose(String.format("Listing auth nodes. "));
        if (all || arguments.getDomainIDs().isFlag()) printVerbose(String.format("Listing domain nodes. "));
        if (all || arguments.getGroupIDs().isFlag()) printVerbose(String.format("Listing group nodes. "));

        try {
            if (all || arguments.getAuthIDs().isFlag()) {
                println("--------------------");
                println("Authentication nodes");
                println("--------------------");

                // Opened only when this section is selected, and closed right after its loop,
                // before the next section opens its own.
                CloseableIterable<DOFObjectID.Authentication> nodeIDs = manager.getAuthenticationNodeIDs();

                for (Iterator<DOFObjectID.Authentication> it = nodeIDs.iterator(); it.hasNext();) {
                    DOFObjectID.Authentication id = it.next();

                    // toStandardString supplies the printed form of each ID, one per line beneath
                    // the section heading.
                    println(id.toStandardString());

                    ++count;
                }

                nodeIDs.close();
            }

            if (all || arguments.getDomainIDs().isFlag()) {
                println("------------");
                println("Domain nodes");
                println("------------");

                CloseableIterable<DOFObjectID.Authentication> nodeIDs = manager.getRemoteDomainNodeIDs();

                for (Iterator<DOFObjectID.Authentication> it = nodeIDs.iterator(); it.hasNext();) {
                    DOFObjectID.Authentication id = it.next();

                    println(id.toStandardString());

                    ++count;
                }

                nodeIDs.close();
            }

            if (all || arguments.getGroupIDs().isFlag()) {
                println("-----------");
                println("Group nodes");
                println("-----------");

                CloseableIterable<DOFObjectID.Authentication> nodeIDs = manager.getSecureGroupNodeIDs();

                for (Iterator<DOFObjectID.Authentication> it = nodeIDs.iterator(); it.hasNext();) {
                    DOFObjectID.Authentication id = it.next();

                    println(id.toStandardString());

                    ++count;
                }

                nodeIDs.close();
            }
        }
        finally {
            println(String.format("Listed %d node(s).", count));
        }
    }

    /**
     * count is fed by ProgressListener for each imported node, so the summary counts nodes across
     * all files, alongside the number of files given.
     */
    public void _import(DomainManager manager) throws Exception {
        // At least one file is required. Files are imported in argument order.
        if (arguments.getFiles().size() == 0) throw new IllegalArgumentException("No import file specified.");

        try {
            for (String file : arguments.getFiles()) {
                println("Importing from file: " + file);
                // A whole-file failure is recorded inside _importFile and the loop moves on. Any
                // other exception ends the loop and skips the remaining files.
                _importFile(manager, file);
            }
        }
        finally {
            println(String.format("Imported %d node(s) from %d file(s).", count, arguments.getFiles().size()));
        }
    }

    /**
     * Unlike import, which accepts several files, export writes exactly one file and throws on
     * zero or several before any storage iterable is opened.
     */
    public void export(DomainManager manager) throws Exception {
        // As in list, giving none of the three type options exports every node through exportAll.
        boolean all = (!arguments.getAuthIDs().isFlag() && !arguments.getDomainIDs().isFlag() && !arguments.getGroupIDs().isFlag());

        CloseableIterable<DOFObjectID.Authentication> nodes = null;
        
        // Exactly one target file is allowed.
        if (arguments.getFiles().size() == 0) throw new IllegalArgumentException("No export file specified.");
        if (arguments.getFiles().size() > 1) throw new IllegalArgumentException("Cannot export to more than one file.");

        // The size checks above leave exactly one entry, so the first entry is the only target.
        String file = arguments.getFiles().get(0);

        try {
            if (!all) {
                // With any type option given, only those types are exported. A type not named
                // contributes nothing to the sequence.
                nodes = getIDsWithWildcard(manager, arguments.getAuthIDs(), arguments.getDomainIDs(), arguments.getGroupIDs());
                exportToFile(manager, file, nodes);
            }
            else {
                // null tells exportToFile to call exportAll instead of walking a list of IDs.
                exportToFile(manager, file, null);
            }
        }
        finally {
            println(String.format("Exported %d node(s).", count));
            // nodes stays null in the export-all branch and when getIDsWithWildcard throws, so it
            // is closed only when it was built.
            if (nodes != null) nodes.close();
        }
    }

    //
    // Node Actions

    private void addNode(DomainManager manager, NodeType type, DOFObjectID.Authentication authID, boolean overwrite) throws Exception {
        // With --force any existing node with this ID is removed first, whatever its type. An ID
        // held by a domain node can therefore be re-added as an auth node. The removal itself is
        // not counted; only the add is.
        if (overwrite) removeNodeIfExists(manager, authID);

        try {
            if (type == NodeType.AUTHENTICATION) manager.addAuthenticationNode(authID);
            else if (type == NodeType.REMOTE_DOMAIN) manager.addRemoteDomainNode(authID);
            else if (type == NodeType.SECURE_GROUP) manager.addSecureGroupNode(authID);
            // Reached only when the manager call returned, so count reflects successful adds only.
            ++count;
        }
        catch (AlreadyExistsException ex) {
            // Without --force a duplicate ID is recorded rather than thrown, and the caller moves
            // on to the next ID.
            errors.add(String.format("Node %s already exists.", authID));
        }
    }

    /**
     * The caller's list decides which remove call is made. A NotFoundException is reported with
     * the requested type, not with any type the ID may have in storage.
     */
    private void removeNode(DomainManager manager, DOFObjectID.Authentication authID, NodeType type) throws Exception {
        try {
            if (type == NodeType.AUTHENTICATION) manager.removeAuthenticationNode(authID);
            else if (type == NodeType.REMOTE_DOMAIN) manager.removeRemoteDomainNode(authID);
            else if (type == NodeType.SECURE_GROUP) manager.removeSecureGroupNode(authID);
            ++count;
        }
        catch (NotFoundException ex) {
            errors.add(getNotTypeFoundErrorString(type, authID));
        }
    }

    /**
     * Returns true only when a node was actually removed. If the ID exists but its removal reports
     * NotFoundException, the error is recorded and false is returned.
     */
    private boolean removeNodeIfExists(DomainManager manager, DOFObjectID.Authentication authID) throws Exception {
        // The stored type is read first so the matching remove call is used. This is what lets
        // --force replace a node of any type.
        if (manager.exists(authID)) {
            NodeType type = manager.getNodeType(authID);

            try {
                if (type == NodeType.AUTHENTICATION) manager.removeAuthenticationNode(authID);
                else if (type == NodeType.REMOTE_DOMAIN) manager.removeRemoteDomainNode(authID);
                else if (type == NodeType.SECURE_GROUP) manager.removeSecureGroupNode(authID);
                // addNode ignores this result and goes on to add either way.
                return true;
            }
            catch (NotFoundException ex) {
                errors.add(getNotTypeFoundErrorString(type, authID));
            }
        }

        // False when the ID was not stored at all, or when its removal was recorded as not found.
        return false;
    }

    /**
     * Exceptions other than NotFoundException propagate and stop the caller's loop, leaving the
     * finally block to print the partial count.
     */
    private void enableNode(DomainManager manager, DOFObjectID.Authentication authID) throws Exception {
        try {
            manager.setEnabled(authID, true);
            ++count;
        }
        catch (NotFoundException ex) {
            // Unknown IDs are recorded, and the remaining nodes are still processed.
            errors.add(String.format("Node %s not found.", authID));
        }
    }

    /**
     * Same shape as enableNode, passing false.
     */
    private void disableNode(DomainManager manager, DOFObjectID.Authentication authID) throws Exception {
        try {
            manager.setEnabled(authID, false);
            ++count;
        }
        catch (NotFoundException ex) {
            errors.add(String.format("Node %s not found.", authID));
        }
    }

    /**
     * Three distinct exceptions separate a missing auth node, a missing group and an existing
     * membership, so each yields its own message naming the right ID.
     */
    private void addToGroup(DomainManager manager, DOFObjectID.Authentication authID, DOFObjectID.Authentication groupID, boolean errorIfInGroup) throws Exception {
        try {
            manager.addToSecureGroup(authID, groupID);
            ++count;
        }
        catch (NotFoundException ex) {
            errors.add(getNotTypeFoundErrorString(NodeType.AUTHENTICATION, authID));
        }
        catch (GroupNotFoundException ex) {
            errors.add(getNotTypeFoundErrorString(NodeType.SECURE_GROUP, groupID));
        }
        catch (AlreadyExistsException ex) {
            // "Already a member" is silently ignored for wildcard runs and is not counted.
            if (errorIfInGroup) errors.add(String.format("Node %s already a member of %s.", authID, groupID));
        }
    }

    /**
     * Mirror of addToGroup: NotMemberException takes the place of AlreadyExistsException and is
     * recorded only when the flag is set.
     */
    private void removeFromGroup(DomainManager manager, DOFObjectID.Authentication authID, DOFObjectID.Authentication groupID, boolean errorIfNotInGroup) throws Exception {
        try {
            manager.removeFromSecureGroup(authID, groupID);
            ++count;
        }
        catch (NotFoundException ex) {
            errors.add(getNotTypeFoundErrorString(NodeType.AUTHENTICATION, authID));
        }
        catch (GroupNotFoundException ex) {
            errors.add(getNotTypeFoundErrorString(NodeType.SECURE_GROUP, groupID));
        }
        catch (NotMemberException ex) {
            if (errorIfNotInGroup) errors.add(String.format("Node %s not a member of %s.", authID, groupID));
        }
    }

    /**
     * A missing group is recorded. setGroup substitutes the default config when --config is
     * absent, so this always receives a config object.
     */
    private void setGroupConfig(DomainManager manager, DOFObjectID.Authentication groupID, DOFAuthenticator.SecureGroupNode.GroupConfig config) throws Exception {
        try {
            manager.setGroupConfig(groupID, config);
            ++count;
        }
        catch (NotFoundException ex) {
            errors.add(getNotTypeFoundErrorString(NodeType.SECURE_GROUP, groupID));
        }
    }

    /**
     * A null initiatorID sets the domain's default local node. NotFoundException names the domain
     * and LocalNotFoundException names the local auth node, so the two failures read differently.
     */
    private void setLocalNode(DomainManager manager, DOFObjectID.Authentication domainID, DOFObjectID.Authentication initiatorID, DOFObjectID.Authentication localNodeID) throws Exception {
        try {
            manager.setRemoteDomainLocalNode(domainID, initiatorID, localNodeID);
            ++count;
        }
        catch (NotFoundException ex) {
            errors.add(getNotTypeFoundErrorString(NodeType.REMOTE_DOMAIN, domainID));
        }
        catch (LocalNotFoundException ex) {
            errors.add(String.format("Local Node %s not found.", localNodeID));
        }
    }

    /**
     * A null initiatorID clears the default mapping. InitiatorNotFoundException is reported with
     * the initiator ID that was asked for.
     */
    private void clearLocalNode(DomainManager manager, DOFObjectID.Authentication domainID, DOFObjectID.Authentication initiatorID) throws Exception {
        try {
            manager.removeRemoteDomainLocalNode(domainID, initiatorID);
            ++count;
        }
        catch (NotFoundException ex) {
            errors.add(getNotTypeFoundErrorString(NodeType.REMOTE_DOMAIN, domainID));
        }
        catch (InitiatorNotFoundException ex) {
            errors.add(String.format("Initiator %s not found.", initiatorID));
        }
    }

    /**
     * Removes each initiator mapping, then the default local node if one is set. Each removal
     * counts once, so a node with 2 initiators and a default adds 3.
     */
    private void clearLocalNodeMap(DomainManager manager, DOFObjectID.Authentication domainID) throws Exception {
        try {
            // The node is read once, and its initiator map drives the removals below.
            ManagementRemoteDomainNode node = manager.getRemoteDomainNode(domainID);

            for (DOFObjectID.Authentication initiatorID : node.getInitiatorLocalNodeMap().keySet()) {
                manager.removeRemoteDomainLocalNode(domainID, initiatorID);
                ++count;
            }

            // The default is checked separately because it is not a key of the initiator map. A
            // null initiator ID addresses it.
            if (node.getDefaultLocalNode() != null) {
                manager.removeRemoteDomainLocalNode(domainID, null);
                ++count;
            }
        }
        catch (NotFoundException ex) {
            // An exception partway through leaves the earlier removals done and counted.
            errors.add(getNotTypeFoundErrorString(NodeType.REMOTE_DOMAIN, domainID));
        }
        catch (InitiatorNotFoundException ex) {
            // The exception's own message is recorded as is.
            errors.add(ex.getMessage());
        }
    }

    //
    // Permission Actions

    private void grantNodePermission(DomainManager manager, DOFObjectID.Authentication authID, DOFPermission perm, int pgid, boolean errorIfAlreadyExists) throws Exception {
        // pgid is an int, so each Integer from the caller's list is unboxed on the call. A missing
        // node is recorded whatever the flag says.
        try {
            manager.grantPermission(authID, perm, pgid);
            ++count;
        }
        catch (NotFoundException ex) {
            errors.add(String.format("Node %s not found.", authID));
        }
        catch (AlreadyExistsException ex) {
            if (errorIfAlreadyExists) errors.add(String.format("Node %s already contains permission %s in pgid %d.", authID, DefaultFactory.toString(perm), pgid));
        }
    }

    /**
     * Same pattern as grantNodePermission: a missing node is always recorded, a missing permission
     * or pgid only when the flag is set.
     */
    private void revokeNodePermission(DomainManager manager, DOFObjectID.Authentication authID, DOFPermission perm, int pgid, boolean errorIfNotFound) throws Exception {
        try {
            // Logged before the call, so the verbose line appears even when the revoke then fails.
            printVerbose(String.format("Revoking permission %s in pgid %d for %s", DefaultFactory.toString(perm), pgid, authID.toString()));

            manager.revokePermission(authID, perm, pgid);
            ++count;
        }
        catch (NotFoundException ex) {
            errors.add(String.format("Node %s not found.", authID));
        }
        catch (PermissionNotFoundException ex) {
            // A missing permission and a missing pgid produce the same message.
            if (errorIfNotFound) errors.add(String.format("Node %s does not contain permission %s in pgid %d.", authID, DefaultFactory.toString(perm), pgid));
        }
        catch (PGIDNotFoundException ex) {
            if (errorIfNotFound) errors.add(String.format("Node %s does not contain permission %s in pgid %d.", authID, DefaultFactory.toString(perm), pgid));
        }
    }

    private void revokeFromNode(DomainManager manager, DOFObjectID.Authentication authID, NodeType type, boolean errorIfNotFound) throws Exception {
        // There are four cases, depending on which of permission and pgid is a wildcard. Every
        // wildcard is expanded against the node's current permission map, never against a global
        // list.
        if (arguments.getPermissions().isWildcard() && arguments.getPgids().isWildcard()) {
            // remove * from everything

            printVerbose(String.format("Removing wildcard perms by wildcard pgid for %s", authID.toStandardString()));

            // Read once per node, before any revoke in this branch.
            Map<Integer, DOFPermissionSet> permMap = getPermissionMap(manager, authID, type);

            // The pgids and permissions here come from the node's own map, so each pair is
            // expected to exist. The error flag is forced to true whatever errorIfNotFound says.
            for (int pgid : permMap.keySet()) {
                // clear everything in the map

                DOFPermissionSet set = permMap.get(pgid);

                for (DOFPermission perm : set.getPermissions()) {
                    revokeNodePermission(manager, authID, perm, pgid, true);
                }
            }
        }
        else if (arguments.getPermissions().isWildcard()) {
            // remove * from specific pgids

            printVerbose(String.format("Removing wildcard perms by specific pgid for %s", authID.toStandardString()));

            Map<Integer, DOFPermissionSet> permMap = getPermissionMap(manager, authID, type);

            // Only the requested pgids are visited, and every permission the node holds in each of
            // them is revoked.
            for (int pgid : arguments.getPgids().getPGIDs()) {
                DOFPermissionSet permSet = permMap.get(pgid);

                // Requested pgids absent from the node's map are skipped without an error.
                if (permSet != null) {
                    for (DOFPermission perm : permSet.getPermissions()) {
                        revokeNodePermission(manager, authID, perm, pgid, true);
                    }
                }
            }
        }
        else if (arguments.getPgids().isWildcard()) {
            // remove specific perms from all

            printVerbose(String.format("Removing specific perms by wildcard pgid for %s", authID.toStandardString()));

            Map<Integer, DOFPermissionSet> permMap = getPermissionMap(manager, authID, type);

            // Each pgid comes from the map's own keys, so the lookup below finds a set for every
            // pgid visited.
            for (int pgid : permMap.keySet()) {
                for (DOFPermission perm : arguments.getPermissions().getPerms()) {
                    // Only pairs the node actually holds are revoked. A requested permission
                    // missing from some pgid is skipped without an error.
                    if (permMap.get(pgid).getPermissions().contains(perm)) {
                        revokeNodePermission(manager, authID, perm, pgid, true);
                    }
                }
            }
        }
        else {
            // remove specific perms from specific pgids

            printVerbose(String.format("Removing specific perms by specific pgid for %s", authID.toStandardString()));

            // Example: 2 permissions and 2 pgids make 4 revoke calls per node, whether or not the
            // node holds them.
            for (DOFPermission perm : arguments.getPermissions().getPerms()) {
                for (int pgid : arguments.getPgids().getPGIDs()) {
                    // Only this branch honours errorIfNotFound. With explicit IDs a missing
                    // permission or pgid is an error; with wildcard IDs it is ignored.
                    revokeNodePermission(manager, authID, perm, pgid, errorIfNotFound);
                }
            }
        }
    }

    /**
     * Remote domain nodes carry no permissions, so only auth and group types are accepted. revoke
     * never passes REMOTE_DOMAIN.
     */
    private Map<Integer, DOFPermissionSet> getPermissionMap(DomainManager manager, DOFObjectID.Authentication authID, NodeType type) throws Exception {
        if (type == NodeType.AUTHENTICATION) {
            ManagementAuthenticationNode node = manager.getAuthenticationNode(authID);
            // The map is keyed by pgid, with the permission set held in that pgid as the value,
            // which is how revokeFromNode reads it.
            return node.getPermissions();
        }
        else if (type == NodeType.SECURE_GROUP) {
            ManagementSecureGroupNode node = manager.getSecureGroupNode(authID);
            return node.getPermissions();
        }
        else {
            throw new IllegalArgumentException("Node type does not have permissions");
        }
    }

    //
    // Credential Actions

    private CredentialSet getCredentialSet(DomainManager manager, DOFObjectID.Authentication authID, NodeType type) throws Exception {
        // All three node types carry credentials; any other type throws.
        if (type == NodeType.AUTHENTICATION) {
            // An exception from these lookups reaches the caller's catch blocks, where a
            // NotFoundException is recorded as the node not found.
            ManagementAuthenticationNode node = manager.getAuthenticationNode(authID);
            return node.getCredentials();
        }
        else if (type == NodeType.REMOTE_DOMAIN) {
            ManagementRemoteDomainNode node = manager.getRemoteDomainNode(authID);
            return node.getCredentials();
        }
        else if (type == NodeType.SECURE_GROUP) {
            ManagementSecureGroupNode node = manager.getSecureGroupNode(authID);
            return node.getCredentials();
        }
        else {
            throw new IllegalArgumentException("Node type does not have credentials");
        }
    }

    private void setNodeSecret(DomainManager manager, DOFObjectID.Authentication authID, DomainManageArguments.Secret secret) throws Exception {
        try {
            // A secret given as bytes is stored under its own type. Without bytes only type 2 is
            // accepted: its value is taken as a plain-text password and turned into password
            // credentials for this node. Any other type throws, and nothing here catches it, so
            // the command ends.
            if (secret.getValueAsBytes() != null) {
                // The bytes are stored under the secret's own type code, so any type with a byte
                // value goes through this branch.
                manager.setCredentials(authID, secret.type, secret.getValueAsBytes());
                ++count;
            }
            else if (secret.type == 2) {
                // Type 2 is a password given as plain text
                DOFCredentials credentials = DOFCredentials.Password.create(authID, secret.value);
                // The credential built from the password is stored as a whole, so no type code is
                // passed; the credential object carries it.
                manager.setCredentials(authID, credentials);
                ++count;
            }
            else {
                throw new IllegalArgumentException("Unrecognized secret format.");
            }
        }
        catch (NotFoundException ex) {
            errors.add(String.format("Node %s not found.", authID));
        }
    }

    private void clearNodeSecrets(DomainManager manager, DOFObjectID.Authentication authID, NodeType type) throws Exception {
        try {
            // Every type the node currently holds is removed, and each removal counts once. A node
            // with no credentials adds nothing.
            for (short stype : getCredentialSet(manager, authID, type).getCredentialTypes()) {
                // Each held type is removed by its short code. If a type is no longer present at
                // removal, the error is recorded as secret not found.
                manager.removeCredentials(authID, stype);
                ++count;
            }
        }
        catch (CredentialsNotFoundException ex) {
            errors.add(String.format("Node %s secret not found.", authID));
        }
        catch (NotFoundException ex) {
            errors.add(String.format("Node %s not found.", authID));
        }
    }

    private void clearNodeSecret(DomainManager manager, DOFObjectID.Authentication authID, NodeType type, DomainManageArguments.Secret secret, boolean errorIfNotFound) throws Exception {
        try {
            CredentialSet set = getCredentialSet(manager, authID, type);

            // For an explicit node list the removal is always attempted, so a missing type shows
            // up as CredentialsNotFoundException and is recorded. For a wildcard list only types
            // the node actually holds are removed, so nodes lacking that type are skipped silently
            // and not counted.
            if (errorIfNotFound || set.getCredentialTypes().contains(secret.type)) {
                manager.removeCredentials(authID, secret.type);
                ++count;
            }
        }
        catch (CredentialsNotFoundException ex) {
            // The type is formatted with %d, so the message shows the numeric type code.
            errors.add(String.format("Node %s secret type %d not found.", authID, secret.type));
        }
        catch (NotFoundException ex) {
            errors.add(String.format("Node %s not found.", authID));
        }
    }

    private void setNodeCredentials(DomainManager manager, DOFObjectID.Authentication authID, DOFCredentials credentials) throws Exception {
        try {
            // Credentials bound to a broadcast domain ID are accepted for any storage; otherwise
            // their domain must equal the storage domain. Their identity must also equal the node
            // ID. A mismatch throws AccessDeniedException, which is not caught here and aborts the
            // command, rolling back in transaction mode.
            if (!credentials.getDomainID().isBroadcast() && !manager.getStorageDomainID().equals(credentials.getDomainID())) {
                throw new AccessDeniedException(String.format("Domains do not match: %s != %s", manager.getStorageDomainID(), credentials.getDomainID()));
            }
            if (!authID.equals(credentials.getIdentity())) {
                throw new AccessDeniedException(String.format("Identities do not match: %s != %s", authID, credentials.getIdentity()));
            }

            // Stored only after both checks pass, so a mismatched credential changes nothing on
            // this node.
            manager.setCredentials(authID, credentials);
            ++count;
        }
        catch (NotFoundException ex) {
            errors.add(String.format("Node %s not found.", authID));
        }
    }

    //
    // Configuration Actions

    private String getNode(DomainManager manager, DOFObjectID.Authentication authID, NodeType type) throws NotFoundException, AccessDeniedException, Exception {
        // Each case reads the node by its type and renders it through DomainJson. A type outside
        // the three leaves json null, which returns null without counting.
        try {
            String json = null;

            switch (type) {
                case AUTHENTICATION: {
                    json = DomainJson.toJson(manager.getAuthenticationNode(authID));
                    break;
                }
                case REMOTE_DOMAIN: {
                   json =  DomainJson.toJson(manager.getRemoteDomainNode(authID));
                   break;
                }
                case SECURE_GROUP: {
                    json = DomainJson.toJson(manager.getSecureGroupNode(authID));
                    break;
                }
            }

            // A null JSON rendering is neither printed nor counted.
            if (json == null) {
                return null;
            }
            else {
                ++count;
                return json;
            }
        }
        catch (NotFoundException ex) {
            // A missing node is recorded and null is returned, so the caller prints nothing for
            // this ID.
            errors.add(getNotTypeFoundErrorString(type, authID));
        }
        // Reached only after a NotFoundException was recorded above.
        return null;
    }

    //
    // IO Actions

    private void _importFile(DomainManager manager, String file) throws Exception {
        try {
            // A new importer is made for each file, with --force passed on as its force setting.
            DomainImporter importer = new DomainImporter(manager, file);
            importer.setForce(arguments.isForce());
            // Per-node failures arrive through the listener's failed() methods and go into errors
            // instead of stopping the import.
            importer.setContinueOnError(true);

            // A new listener for each file. All listeners share this instance's count and errors,
            // so totals run across files.
            importer.addListener(new ProgressListener());

            importer._import();

            // In non-verbose mode progress is a row of dots with no line break, so one is added
            // here.
            if (!arguments.isVerbose()) println("");
        }
        catch (DomainManagementException ex) {
            // A whole-file failure is recorded, so the next file is still imported and the run
            // ends with exit code 2.
            println(String.format("Failed import: %s", ex.getMessage()));
            // The file name is kept in the recorded message, since the console line above leaves
            // it out.
            errors.add(String.format("Failed import of %s: %s", file, ex.getMessage()));
        }
    }

    private void exportToFile(DomainManager manager, String file, CloseableIterable<DOFObjectID.Authentication> ids) throws Exception {
        // A relative path resolves against the working directory, as java.io.File does.
        File f = new File(file);

        // An existing file is refused unless --force is given. This is thrown rather than
        // recorded, so it ends the run with exit code 1.
        if (f.exists() && !arguments.isForce()) {
            throw new Exception("File already exists (use --force to overwrite).");
        }

        try {
            // Created only after the existence check, so an existing file without --force is never
            // handed to the exporter.
            DomainExporter exporter = new DomainExporter(manager, file);

            exporter.addListener(new ProgressListener());

            // The exporter walks ids, but export still owns the iterable and closes it in its
            // finally block.
            if (ids == null) exporter.exportAll();
            else exporter.export(ids);

            if (!arguments.isVerbose()) println("");
        }
        catch (DomainManagementException ex) {
            println(String.format("Failed export: %s", ex.getMessage()));
            errors.add(String.format("Failed export of %s: %s", file, ex.getMessage()));
        }
    }

    //
    // Utility Actions

    private CloseableIterable<DOFObjectID.Authentication> getIDsWithWildcard(DomainManager manager, DomainManageArguments.NodeIDList authIDs, DomainManageArguments.NodeIDList domainIDs, DomainManageArguments.NodeIDList groupIDs) throws Exception {
        // This builds one lazy sequence: auth IDs, then domain IDs, then group IDs. A null list is
        // skipped. A wildcard pulls every stored ID of that type from the manager. An explicit
        // list is wrapped, and an empty explicit list adds nothing. Closing the result closes
        // every part.
        MultiIterable<DOFObjectID.Authentication> ids = new MultiIterable<DOFObjectID.Authentication>();

        if (authIDs != null) {
            // Storage iterables are opened as soon as they are added, so the caller must close the
            // result even if it never iterates it.
            if (authIDs.isWildcard()) ids.add(manager.getAuthenticationNodeIDs());
            else if (authIDs.size() > 0) ids.add(new PassthroughIterable<DOFObjectID.Authentication>(authIDs.getIDs()));
        }

        if (domainIDs != null) {
            // Same rule as for auth IDs, using the stored remote domain IDs for a wildcard.
            if (domainIDs.isWildcard()) ids.add(manager.getRemoteDomainNodeIDs());
            else if (domainIDs.size() > 0) ids.add(new PassthroughIterable<DOFObjectID.Authentication>(domainIDs.getIDs()));
        }

        if (groupIDs != null) {
            if (groupIDs.isWildcard()) ids.add(manager.getSecureGroupNodeIDs());
            else if (groupIDs.size() > 0) ids.add(new PassthroughIterable<DOFObjectID.Authentication>(groupIDs.getIDs()));
        }

        // Example: an auth wildcard plus two explicit group IDs give every stored auth ID,
        // followed by those two group IDs.
        return ids;
    }

    /**
     * The raw args and domain are passed so the loader can pick a factory for this domain and its
     * options.
     */
    private DomainFactory loadFactory() throws Exception {
        try {
            return DomainFactoryLoader.load(arguments.getArgs(), arguments.getDomain());
        }
        catch (Exception ex) {
            // The fallback is used only when loading fails. A successful load always wins over a
            // factory set with setDefaultFactory.
            if (defaultFactory != null) return defaultFactory;
            else throw ex;
        }
    }

    //
    // Usage

    private static void version() {
        System.out.println(VERSION);
    }

    /**
     * Static text followed by the help lines each factory provides through DomainFactoryLoader.
     */
    private static void generalUsage() {
        System.out.printf("-----\n");
        System.out.printf("Usage\n");
        System.out.printf("-----\n");
        System.out.printf("\n");
        System.out.printf("domain-manage <domain> [options] <command> [options]\n");
        System.out.printf("\n");
        System.out.printf("--------\n");
        System.out.printf("Commands\n");
        System.out.printf("--------\n");
        System.out.printf("\n");
        System.out.printf("add, remove, addto, removefrom, grant, revoke,\n");
        System.out.printf("set, clear, setgroup, setdomain, cleardomain,\n");
        System.out.printf("enable, disable, get, list, import, export\n");
        System.out.printf("\n");
        System.out.printf("\n");
        System.out.printf("For details on each command, use:\n");
        System.out.printf("\n");
        System.out.printf("    domain-manage <command> --help\n");
        System.out.printf("\n");
        System.out.printf("-------\n");
        System.out.printf("Options\n");
        System.out.printf("-------\n");
        System.out.printf("\n");
        System.out.printf("--authid <OID> ...                  The authentication node id(s).\n");
        System.out.printf("--domainid <OID> ...                The remote domain node id(s).\n");
        System.out.printf("--groupid <OID> ...                 The secure group node id(s).\n");
        System.out.printf("--permission <format|file|hex> ...  The permission(s).\n");
        System.out.printf("--pgid <int> ...                    The permission group identifier(s).\n");
        System.out.printf("--credentials <format|file|hex> ... The credentials.\n");
        System.out.printf("--secret <format> ...               The secret(s).\n");
        System.out.printf("--config <format> ...               The group config.\n");
        System.out.printf("--initiator <OID>                   The initiator(s).\n");
        System.out.printf("--file <path> ...                   The file(s).\n");
        System.out.printf("--force                             Force command to be executed. This will\n");
        System.out.printf("                                    overwrite existing data or files where\n");
        System.out.printf("                                    applicable.\n");
        System.out.printf("--trans                             Run in transaction mode. If an error is\n");
        System.out.printf("                                    encountered, all changes will be rolled\n");
        System.out.printf("                                    back. Not all storage types support this.\n");
        System.out.printf("--verbose                           Verbose mode.\n");
        System.out.printf("--silent                            Silent mode.\n");
        System.out.printf("--version                           Output version information.\n");
        System.out.printf("--help                              Output this message.\n");
        System.out.printf("\n\n");
        System.out.printf("Options followed by a '...' are listable. I.E:\n");
        System.out.printf("\n");
        System.out.printf("    --authid [3:user1@test.com] [3:user2@test.com]\n");
        System.out.printf("\n");
        System.out.printf("List arguments allow a user to add multiple nodes, grant multiple permissions\n");
        System.out.printf("to many nodes, etc. For more details see the help for each command.\n");
        System.out.printf("\n");
        System.out.printf("\n");
        System.out.printf("----------------\n");
        System.out.printf("Domain Factories\n");
        System.out.printf("----------------\n");
        System.out.printf("\n");

        for (String text : DomainFactoryLoader.getDomainHelpMessages()) {
            System.out.println(text);
        }
    }

    private static void commandUsage(String command) {
        String header = String.format("'%s' Command", command);

        // The rule lines match the header length. For example, "'add' Command" is 13 characters,
        // so 13 dashes go above and below it.
        for (int i = 0; i < header.length(); ++i) System.out.print("-");
        System.out.print("\n");
        System.out.print(header);
        System.out.print("\n");
        for (int i = 0; i < header.length(); ++i) System.out.print("-");
        System.out.print("\n");
        System.out.printf("\n");
        System.out.printf("Usage: domain-manage <domain> [options] %s [options]\n", command);
        System.out.printf("\n");

        // Shared heading placed between each command's description and its option list.
        final String OPTIONS = "\n-------\nOptions\n-------\n\n";

        // Names are matched exactly as in transaction. An unmatched name prints only the header
        // and the usage line.
        if (command.equals("add")) {
            System.out.printf("Add permission-less, enabled nodes to the database. Multiple nodes of any type\n");
            System.out.printf("may be specified to add many nodes at once.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid <OID> ...   Identifiers for each authentication node to add.\n");
            System.out.printf("--domainid <OID> ... Identifiers for each remote domain node to add.\n");
            System.out.printf("--groupid <OID> ...  Identifiers for each secure group node to add.\n");
        }
        else if (command.equals("remove")) {
            System.out.printf("Remove node(s) from the storage. Multiple nodes of any type may be specified to\n");
            System.out.printf("remove many nodes at once.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid <OID> ...   Identifiers for each auth node to remove. Wildcard may\n");
            System.out.printf("                     be used to indicate all auth nodes should be removed.\n");
            System.out.printf("--domainid <OID> ... Identifiers for each domain node to remove. Wildcard may\n");
            System.out.printf("                     be used to indicate all domain nodes should be removed.\n");
            System.out.printf("--groupid <OID> ...  Identifiers for each group node to remove. Wildcard may\n");
            System.out.printf("                     be used to indicate all group nodes should be removed.\n");
        }
        else if (command.equals("addto")) {
            System.out.printf("Adds the specified authentication nodes to the specified groups. Multiples of\n");
            System.out.printf("each may be specified. Each auth node will be added to each group.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid <OID> ...   Identifiers for each authentication node to be added to the\n");
            System.out.printf("                     group(s). Wildcard may be used to indicate all auth nodes \n");
            System.out.printf("                     should be added to the specified group(s).\n");
            System.out.printf("--groupid <OID> ...  Identifiers for each secure group node to add the auth node\n");
            System.out.printf("                     member(s). Wildcard may be used to indicate the specified\n");
            System.out.printf("                     auth node(s) should be added to all existing groups.\n");
        }
        else if (command.equals("removefrom")) {
            System.out.printf("Remove the specified authentication nodes from the specified groups. Multiples\n");
            System.out.printf("of each may be specified. Each auth node will be removed from each group.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid <OID> ...  Identifiers for each authentication node to be removed from\n");
            System.out.printf("                    the group(s). Wildcard may be used to indicate all members \n");
            System.out.printf("                    of the specified group(s) should be removed from the\n");
            System.out.printf("                    group(s).\n");
            System.out.printf("--groupid <OID> ... Identifiers for each secure group node to remove the auth \n");
            System.out.printf("                    node member(s) from. Wildcard may be used to indicate the \n");
            System.out.printf("                    specified auth node(s) should be removed from all groups it \n");
            System.out.printf("                    is a member of.\n");
        }
        else if (command.equals("grant")) {
            System.out.printf("Grant the specified permission(s) in the specified pgid(s) to the specified\n");
            System.out.printf("node(s). Multiple nodes, permissions, and/or pgids may be specified to grant\n");
            System.out.printf("many permissions at once.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid <OID> ...                 Identifiers for each authentication node to\n");
            System.out.printf("                                   grant the permission(s) to. Wildcard may be\n");
            System.out.printf("                                   used to indicate all auth nodes should be \n");
            System.out.printf("                                   granted the permission(s).\n");
            System.out.printf("--groupid <OID> ...                Identifiers for each secure group node to\n");
            System.out.printf("                                   grant the permission(s) to. Wildcard may be\n");
            System.out.printf("                                   used to indicate all group nodes should be\n");
            System.out.printf("                                   granted the permission(s).\n");
            System.out.printf("--permission <format|file|hex> ... The permission(s) to grant. Hex string or\n");
            System.out.printf("                                   files can always be used. See formats section\n");
            System.out.printf("                                   below for recognized string formats.\n");
            System.out.printf("--pgid <int> ...                   The pgids to grant the permission(s) in. The\n");
            System.out.printf("                                   value 'all' can be used for the ALL_SCOPES\n");
            System.out.printf("                                   pgid.\n");
            // The permission format help comes from FormatLoader, so it lists whatever formats are
            // loaded at run time.
            printPermissionFormats();
        }
        else if (command.equals("revoke")) {
            System.out.printf("Revoke the specified permission(s) in the specified pgid(s) from the specified\n");
            System.out.printf("node(s). Multiple nodes, permissions, and/or pgids may be specified to revoke\n");
            System.out.printf("many permissions at once.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid <OID> ...                 Identifiers for each authentication node to\n");
            System.out.printf("                                   revoke the permission(s) from. Wildcard may\n");
            System.out.printf("                                   be used to indicate all auth nodes should\n");
            System.out.printf("                                   have the permission(s) revoked.\n");
            System.out.printf("--groupid <OID> ...                Identifiers for each secure group node to\n");
            System.out.printf("                                   revoke the permission(s) from. Wildcard may\n");
            System.out.printf("                                   be used to indicate all group nodes should\n");
            System.out.printf("                                   have the permission(s) revoked.\n");
            System.out.printf("--permission <format|file|hex> ... The permission(s) to revoke. Hex string or\n");
            System.out.printf("                                   files can always be used. See formats section\n");
            System.out.printf("                                   below for recognized string formats. Wildcard\n");
            System.out.printf("                                   may be used to indicate all permissions in\n");
            System.out.printf("                                   the specified pgid(s) should be revoked.\n");
            System.out.printf("--pgid <int> ...                   The pgids to revoke the permission(s) from.\n");
            System.out.printf("                                   The value 'all' can be used for the\n");
            System.out.printf("                                   ALL_SCOPES pgid. Wildcard may be used to\n");
            System.out.printf("                                   indicate the permission(s) should be revoked\n");
            System.out.printf("                                   in all pgids it is granted in.\n");
            printPermissionFormats();
        }
        else if (command.equals("set")) {
            System.out.printf("Set the credentials of the specified node(s) to the given secret(s) or\n");
            System.out.printf("credentials. Multiple nodes or wildcard may be specified to set many at\n");
            System.out.printf("once to the same secret; however, this is not advised for security reasons.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid <OID> ...                  Identifiers for each authentication node to\n");
            System.out.printf("                                    set the credentials. Wildcard may be used to\n");
            System.out.printf("                                    indicate all auth nodes should have their \n");
            System.out.printf("                                    credentials set.\n");
            System.out.printf("--domainid <OID> ...                Identifiers for each remote domain node to\n");
            System.out.printf("                                    set the credentials. Wildcard may be used to\n");
            System.out.printf("                                    indicate all remote domain nodes should have\n");
            System.out.printf("                                    their credentials set.\n");
            System.out.printf("--groupid <OID> ...                 Identifiers for each secure group node to\n");
            System.out.printf("                                    set the credentials. Wildcard may be used to\n");
            System.out.printf("                                    indicate all secure group nodes should have \n");
            System.out.printf("                                    their credentials set.\n");
            System.out.printf("--credentials <format|file|hex> ... The credentials to set. Hex string or files\n");
            System.out.printf("                                    can always be used. See formats section\n");
            System.out.printf("                                    below for recognized string formats.\n");
            System.out.printf("--secret <format> ...               The secret to use for the credentials. See\n");
            System.out.printf("                                    section below for details.\n");
            printSecretFormats();
            // Both the secret and the credential sections are printed, because set accepts either
            // option.
            printCredentialFormats();
        }
        else if (command.equals("clear")) {
            System.out.printf("Clear the credentials of the specified node(s) for the given secret type.\n");
            System.out.printf("Multiple nodes or wildcard may be specified to clear many at once.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid <OID> ...    Identifiers for each authentication node to clear.\n");
            System.out.printf("                      Wildcard may be used to indicate all auth nodes should\n");
            System.out.printf("                      have their credentials cleared.\n");
            System.out.printf("--domainid <OID> ...  Identifiers for each remote domain node to clear. Wildcard\n");
            System.out.printf("                      may be used to indicate all domain nodes should have their\n");
            System.out.printf("                      credentials cleared.\n");
            System.out.printf("--groupid <OID> ...   Identifiers for each secure group node to clear. Wildcard\n");
            System.out.printf("                      may be used to indicate all secure group nodes should have\n");
            System.out.printf("                      their credentials cleared.\n");
            System.out.printf("--secret <format> ... The secret (type only) to clear. See section below for\n");
            System.out.printf("                      details. Wildcard may be used to clear all types.\n");
            printSecretFormats();
        }
        else if (command.equals("setdomain")) {
            System.out.printf("Set a local node for the specified domain node(s). Multiple nodes or wildcard\n");
            System.out.printf("may be specified to set many at once to the same local node.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--domainid <OID> ...  Identifiers for each remote domain node to set the local\n");
            System.out.printf("                      node. Wildcard may be used to indicate all.\n");
            System.out.printf("--authid <OID>        Identifier of the authentication node to use as a local\n");
            System.out.printf("                      node. One and only one must be set.\n");
            System.out.printf("--initiator <OID> ... Identifier(s) for each initiator to set the local node\n");
            System.out.printf("                      for. If no value is declared the default will be set.\n");
        }
        else if (command.equals("cleardomain")) {
            System.out.printf("Clear a local node for the specified domain node(s). Multiple nodes or wildcard\n");
            System.out.printf("may be specified to clear many at once.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--domainid <OID> ...  Identifiers for each remote domain node to clear the local\n");
            System.out.printf("                      node. Wildcard may be used to indicate all domain nodes.\n");
            System.out.printf("--initiator <OID> ... Identifiers for each initiator to clear. If no value is\n");
            System.out.printf("                      declared the default will be cleared. Wildcard may be used\n");
            System.out.printf("                      to clear all initiators as well as the default.\n");
        }
        else if (command.equals("setgroup")) {
            System.out.printf("Set a group config for the specified group node(s). Multiple nodes or wildcard\n");
            System.out.printf("may be specified to set many at once to the same config.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--groupid <OID> ... Identifiers for each group node to set the config. Wildcard\n");
            System.out.printf("                    may be used to indicate all.\n");
            System.out.printf("--config <format>   The group config format to set. If no value is declared the\n");
            System.out.printf("                    default group config will be used.\n");
            // Group config formats also come from FormatLoader, the same source used when parsing
            // --config.
            printGroupConfigFormats();

        }
        else if (command.equals("enable")) {
            System.out.printf("Enable the specified node(s). Multiple nodes of any type may be specified to\n");
            System.out.printf("enable many nodes at once.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid <OID> ...   Identifiers for each authentication node to enable.\n");
            System.out.printf("                     Wildcard may be used to indicate all auth nodes should\n");
            System.out.printf("                     be enabled.\n");
            System.out.printf("--domainid <OID> ... Identifiers for each remote domain node to enable.\n");
            System.out.printf("                     Wildcard may be used to indicate all domain nodes should\n");
            System.out.printf("                     be enabled.\n");
            System.out.printf("--groupid <OID> ...  Identifiers for each secure group node to enable. Wildcard\n");
            System.out.printf("                     may be used to indicate all group nodes should be enabled.\n");
        }
        else if (command.equals("disable")) {
            System.out.printf("Disable the specified node(s). Multiple nodes of any type may be specified to\n");
            System.out.printf("disable many nodes at once.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid <OID> ...   Identifiers for each authentication node to disable.\n");
            System.out.printf("                     Wildcard may be used to indicate all auth nodes should\n");
            System.out.printf("                     be disabled.\n");
            System.out.printf("--domainid <OID> ... Identifiers for each remote domain node to disable.\n");
            System.out.printf("                     Wildcard may be used to indicate all domain nodes should\n");
            System.out.printf("                     be disabled.\n");
            System.out.printf("--groupid <OID> ...  Identifiers for each secure group node to disable.\n");
            System.out.printf("                     Wildcard may be used to indicate all group nodes should\n");
            System.out.printf("                     be disabled.\n");
        }
        else if (command.equals("get")) {
            System.out.printf("Print readable representation of the node(s). Multiple nodes of any type may be\n");
            System.out.printf("specified to get many nodes at once.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid <OID> ...   Identifiers for each authentication node to get. Wildcard\n");
            System.out.printf("                     may be used to get all auth nodes.\n");
            System.out.printf("--domainid <OID> ... Identifiers for each remote domain node to get. Wildcard\n");
            System.out.printf("                     may be used to get all domain nodes.\n");
            System.out.printf("--groupid <OID> ...  Identifiers for each secure group node to get. Wildcard\n");
            System.out.printf("                     may be used to get all group nodes.\n");
        }
        else if (command.equals("list")) {
            System.out.printf("List the node identifiers in the domain. If none of --authid, --domainid, or\n");
            System.out.printf("--groupid are specified all nodes will be listed.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--authid   List all authentication nodes.\n");
            System.out.printf("--domainid List all domain nodes.\n");
            System.out.printf("--groupid  List all group nodes.\n");
        }
        else if (command.equals("import")) {
            System.out.printf("Import the specified file(s).\n");
            System.out.printf(OPTIONS);
            System.out.printf("--file <path> ... The file to import to the domain. Multiple files may be\n");
            System.out.printf("specified and each will be imported.\n");
        }
        else if (command.equals("export")) {
            System.out.printf("Export to the specified file. If none of --authid, --domainid, or --groupid are\n");
            System.out.printf("specified all nodes will be exported.\n");
            System.out.printf(OPTIONS);
            System.out.printf("--file <path>        The file to export to. Only one may be specified.\n");
            System.out.printf("--authid <OID> ...   Optional identifiers for each authentication node to\n");
            System.out.printf("                     export. Wildcard may be used to export all auth nodes.\n");
            System.out.printf("--domainid <OID> ... Optional identifiers for each domain node to export.\n");
            System.out.printf("                     Wildcard may be used to export all domain nodes.\n");
            System.out.printf("--groupid <OID> ...  Optional identifiers for each group node to export.\n");
            System.out.printf("                     Wildcard may be used to export all group nodes.\n");
        }
    }

    //
    // Printing

    private void println(String message) {
        // The log line is written even in silent mode; only console output is suppressed.
        logger.info(message);
        if (arguments.isSilent()) return;
        System.out.println(message);
    }

    /**
     * Same as println but without a line break. It is used for the JSON chunks and the progress
     * dots.
     */
    private void print(String message) {
        logger.info(message);
        if (arguments.isSilent()) return;
        System.out.print(message);
    }

    /**
     * Shorthand that passes no exception.
     */
    private void printVerbose(String message) {
        printVerbose(message, null);
    }

    /**
     * Always logged at trace level. It is shown on stdout only with --verbose and without
     * --silent.
     */
    private void printVerbose(String message, Exception ex) {
        // An exception, if any, goes only to the trace log. The console line carries just the
        // message.
        logger.trace(message, ex);
        if (arguments.isSilent()) return;
        // Verbose output goes to stdout, not stderr, so it interleaves with the normal command
        // output.
        if (arguments.isVerbose()) System.out.println(message);
    }

    private final static void printPermissionFormats() {
        System.out.printf("------------------\n");
        System.out.printf("Permission Formats\n");
        System.out.printf("------------------\n");
        System.out.printf("\n");

        for (String text : FormatLoader.getPermissionHelpMessages()) {
            System.out.println(text);
        }
    }

    /**
     * Fixed text, unlike the other format sections, which come from FormatLoader.
     */
    private final static void printSecretFormats() {
        System.out.printf("-------------\n");
        System.out.printf("Secret Format\n");
        System.out.printf("-------------\n");
        System.out.printf("\n");
        System.out.print("The secret argument is a string with the following format:\n\n");
        System.out.print("type OR type:value\n");
        System.out.print("\n");
        System.out.print("Types:\n\n");
        System.out.print("\t1 | key\n");
        System.out.print("\t2 | password\n");
        System.out.print("\n");
        System.out.print("Values:\n\n");
        System.out.printf("\t%-10s %s\n", "key", "32 byte hex string");
        System.out.printf("\t%-10s %s\n", "password", "192 byte hex string");
        System.out.print("\n");
        System.out.print("\n");
        System.out.print("Examples:\n\n");
        System.out.print("\t1:{0000000000000000000000000000000000000000000000000000000000000000}\n");
        System.out.print("\tkey:{0000000000000000000000000000000000000000000000000000000000000000}\n");
        System.out.print("\t2:mypass\n");
        System.out.print("\tpassword:mypass\n");
        System.out.print("\tpassword:{1AD1BA5416...} (truncated)\n");
        System.out.print("\tkey\n");
        System.out.print("\t2\n");
        System.out.print("\n");
    }

    private final static void printCredentialFormats() {
        System.out.printf("-------------------\n");
        System.out.printf("Credentials Formats\n");
        System.out.printf("-------------------\n");
        System.out.printf("\n");

        for (String text : FormatLoader.getCredentialsHelpMessages()) {
            System.out.println(text);
        }
    }

    private final static void printGroupConfigFormats() {
        System.out.printf("--------------------\n");
        System.out.printf("Group Config Formats\n");
        System.out.printf("--------------------\n");
        System.out.printf("\n");

        for (String text : FormatLoader.getGroupConfigHelpMessages()) {
            System.out.println(text);
        }
    }

    /**
     * Any node type other than the three known ones throws instead of producing a message.
     */
    private static String getNotTypeFoundErrorString(NodeType type, DOFObjectID.Authentication id) {
        // Used where the node type matters. enable, disable, grant, revoke and the credential
        // helpers use a generic "Node ... not found." text instead.
        switch (type) {
            case AUTHENTICATION: return "Authentication node " + id + " not found.";
            case REMOTE_DOMAIN: return "Remote domain node " + id + " not found.";
            case SECURE_GROUP: return "Secure group node " + id + " not found.";
            default: throw new IllegalArgumentException("Invalid node type: " + type);
        }
    }

    //
    // MultiIterator

    public static class MultiIterator<T> implements Iterator<T> {
        /**
         * Iterators are consumed in the order they were added.
         */
        private final Queue<Iterator<T>> iterators = new LinkedList<Iterator<T>>();

        public MultiIterator() { }

        /**
         * Iterators may be added after iteration has started. They are appended behind those not
         * yet used.
         */
        public void add(Iterator<T> it) {
            iterators.add(it);
        }

        public boolean hasNext() {
            // Skip exhausted iterators so an empty one does not hide the following ones
            while (!iterators.isEmpty() && !iterators.peek().hasNext()) iterators.poll();

            return !iterators.isEmpty();
        }

        /**
         * hasNext runs first, so exhausted iterators are dropped before the head is read.
         */
        public T next() {
            if (hasNext()) {
                // The head can be read here because hasNext has already removed every exhausted
                // iterator in front of it.
                T value = iterators.peek().next();

                // An iterator is dropped as soon as it runs out, so the head of the queue is
                // always one that may still have elements.
                if (!iterators.peek().hasNext()) {
                    iterators.poll();
                }

                return value;
            }
            else return null;
        }

        public void remove() {
            throw new UnsupportedOperationException("remove is not supported for this iterator.");
        }
    }

    /**
     * Joins several closeable sources into one single-pass sequence. Closing it closes every added
     * source, whether or not it was walked.
     */
    private static class MultiIterable<T> implements CloseableIterable<T> {
        /**
         * Kept only for close. Iteration goes through the shared iterator below.
         */
        private final List<CloseableIterable<T>> iterables = new ArrayList<CloseableIterable<T>>();
        private final MultiIterator<T> iterator = new MultiIterator<T>();

        public MultiIterable() { }

        public void add(CloseableIterable<T> iterable) {
            iterables.add(iterable);
            // iterator() is called on each source as soon as it is added, which is why storage
            // iterables are opened at add time.
            iterator.add(iterable.iterator());
        }

        /**
         * Every call returns the same shared iterator, so the IDs can be walked only once. A
         * second loop over this iterable sees nothing, which is why addTo builds a fresh group
         * iterable for each auth node.
         */
        public Iterator<T> iterator() {
            return iterator;
        }

        /**
         * Sources are closed in the order they were added. An exception from one close leaves the
         * loop and skips the sources after it.
         */
        public void close() {
            for (CloseableIterable<T> iterable : iterables) {
                iterable.close();
            }
        }
    }

    /**
     * Wraps an in-memory copy of an explicit ID list so that it can sit in a MultiIterable
     * alongside storage-backed iterables. close has nothing to release.
     */
    private static class PassthroughIterable<T> extends ArrayList<T> implements CloseableIterable<T> {
        private static final long serialVersionUID = -8957616977175133537L;

        /**
         * ArrayList's copy constructor copies the elements, so later changes to the argument list
         * do not affect iteration.
         */
        public PassthroughIterable(List<T> elements) {
            super(elements);
        }
        public void close() { }
    }

    //
    // Listeners

    private class ProgressListener implements DomainWriter.NodeWrittenListener, DomainImporter.NodeImportListener {
        /**
         * Feeds count for both import and export. Each written or imported node adds one and,
         * outside verbose mode, prints a dot. Failed imports are recorded as errors and are not
         * counted.
         */
        public ProgressListener() { }

        /**
         * Called by the exporter for each written node. In verbose mode the message replaces the
         * dot.
         */
        public void nodeWritten(ManagementAuthenticationNode node) {
            printVerbose(String.format("Authentication node %s exported.", node.getNodeID()));
            if (!arguments.isVerbose()) print(".");
            ++count;
        }

        public void nodeWritten(ManagementSecureGroupNode node) {
            printVerbose(String.format("Group node %s exported.", node.getNodeID()));
            if (!arguments.isVerbose()) print(".");
            ++count;
        }

        public void nodeWritten(ManagementRemoteDomainNode node) {
            printVerbose(String.format("Domain node %s exported.", node.getNodeID()));
            if (!arguments.isVerbose()) print(".");
            ++count;
        }

        /**
         * Import callbacks count the same way as the export ones, so count means nodes processed
         * by whichever operation ran.
         */
        public void imported(ManagementAuthenticationNode node) throws Exception {
            printVerbose(String.format("Authentication node %s imported.", node.getNodeID()));
            if (!arguments.isVerbose()) print(".");
            ++count;
        }

        public void imported(ManagementRemoteDomainNode node) throws Exception {
            printVerbose(String.format("Domain node %s imported.", node.getNodeID()));
            if (!arguments.isVerbose()) print(".");
            ++count;
        }

        public void imported(ManagementSecureGroupNode node) throws Exception {
            printVerbose(String.format("Group node %s imported.", node.getNodeID()));
            if (!arguments.isVerbose()) print(".");
            ++count;
        }

        /**
         * Failed nodes are added to errors, which gives exit code 2 and, under --trans, a
         * rollback. Because continue-on-error is set, the importer keeps going.
         */
        public void failed(ManagementAuthenticationNode node, Exception ex) throws Exception {
            printVerbose(String.format("Failed to import node %s: %s", node.getNodeID(), ex.getMessage()));
            errors.add(String.format("Failed to import node %s: %s", node.getNodeID(), ex.getMessage()));
        }

        public void failed(ManagementRemoteDomainNode node, Exception ex) throws Exception {
            printVerbose(String.format("Failed to import node %s: %s", node.getNodeID(), ex.getMessage()));
            errors.add(String.format("Failed to import node %s: %s", node.getNodeID(), ex.getMessage()));
        }

        public void failed(ManagementSecureGroupNode node, Exception ex) throws Exception {
            printVerbose(String.format("Failed to import node %s: %s", node.getNodeID(), ex.getMessage()));
            errors.add(String.format("Failed to import node %s: %s", node.getNodeID(), ex.getMessage()));
        }
    }
}
