/*
 * Turns the raw argument array of a domain-management command line into typed values that the rest
 * of the tool reads through getters. The constructor strips outer quotes once, then runs separate
 * scans over the same array: the domain from the first token, the command from the first matching
 * non-flag word, and each "--" option with the values that follow it up to the next "--" token.
 * The ID, permission, PGID and secret options each become a list object that also records whether
 * the option appeared at all and whether a "*" wildcard was given. Bad values surface as
 * ParseException, though some numeric errors pass through as unchecked exceptions. When --help or
 * --version is present, only the command is parsed and every other value is left null or false.
 */
package org.dradavia.core.domain.cl;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dradavia.core.domain.format.FormatLoader;
import org.dradavia.core.oal.DOFAuthenticator;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFUtil;
import org.dradavia.core.oal.security.DOFPermission;
import org.dradavia.core.oal.security.DOFPermissionSet;

public class DomainManageArguments
{
  public static final String ARG_AUTHID = "--authid";
  public static final String ARG_DOMAINID = "--domainid";
  public static final String ARG_GROUPID = "--groupid";
  public static final String ARG_PERMISSION = "--permission";
  public static final String ARG_PGID = "--pgid";
  public static final String ARG_CREDENTIALS = "--credentials";
  public static final String ARG_SECRET = "--secret";
  public static final String ARG_CONFIG = "--config";
  public static final String ARG_INITIATOR = "--initiator";
  public static final String ARG_FILE = "--file";

  /**
   * parseCommand matches command names ignoring case and returns these exact constants, so callers
   * can compare the result with equals.
   */
  public static final String COMMAND_ADD = "add"; // New member to group, secrets for group, secrets for member, credentials for member
  public static final String COMMAND_REMOVE = "remove"; // Remove member from group, remove group secrets, remove member secrets, remove member credentials
  public static final String COMMAND_ADDTO = "addto"; // New member to domain
  public static final String COMMAND_REMOVEFROM = "removefrom"; // Remove member from domain
  public static final String COMMAND_GRANT = "grant"; // Grant permissions
  public static final String COMMAND_REVOKE = "revoke"; // Revoke permissions
  public static final String COMMAND_SET = "set"; // Set group secrets or credentials for member
  public static final String COMMAND_CLEAR = "clear"; // Remove member or group secret types
  public static final String COMMAND_SETGROUP = "setgroup"; // Set a group config
  public static final String COMMAND_SETDOMAIN = "setdomain"; // Set a domain config
  public static final String COMMAND_CLEARDOMAIN = "cleardomain"; // Clear a domain config
  public static final String COMMAND_ENABLE = "enable"; // Enable an ID attribute
  public static final String COMMAND_DISABLE = "disable";  // Disable an ID attribute
  public static final String COMMAND_GET = "get"; // Get data for a single domainID authID pair
  public static final String COMMAND_LIST = "list"; // List domain information for all domain IDs or group IDs in a domain
  public static final String COMMAND_IMPORT = "import"; // Set configuration from file
  public static final String COMMAND_EXPORT = "export"; // Get configuration as file

  /**
   * A fixed-size list built with Arrays.asList: set works, but add and remove throw. It holds each
   * command constant once.
   */
  public static final List<String> COMMANDS = Arrays.asList(new String[] {
      COMMAND_ADD, COMMAND_REMOVE, COMMAND_ADDTO, COMMAND_REMOVEFROM,
      COMMAND_GRANT, COMMAND_REVOKE, COMMAND_SET, COMMAND_CLEAR,
      COMMAND_SETGROUP, COMMAND_SETDOMAIN, COMMAND_CLEARDOMAIN,
      COMMAND_ENABLE, COMMAND_DISABLE,
      COMMAND_GET, COMMAND_LIST, COMMAND_IMPORT, COMMAND_EXPORT
  });

  /**
   * Flags take no value; parseFlag finds them anywhere in the arguments, ignoring case.
   */
  public static final String FLAG_VERBOSE = "--verbose";
  public static final String FLAG_SILENT = "--silent";
  public static final String FLAG_FORCE = "--force";
  public static final String FLAG_TRANS = "--trans";
  public static final String FLAG_HELP = "--help";
  public static final String FLAG_VERSION = "--version";

  /**
   * WILDCARD must match a value exactly, with no trimming or case folding; PGID_ALL is matched
   * ignoring case.
   */
  public static final String WILDCARD = "*";
  public static final String PGID_ALL = "all";

  /**
   * Checked exception for argument values that cannot be turned into domain objects; callers of
   * the constructor must handle it.
   */
  public static class ParseException extends Exception
  {
    private static final long serialVersionUID = 6354539626368479351L;

    public ParseException(){super();}
    public ParseException(String message){super(message);}
    public ParseException(Throwable cause){super(cause);}
    public ParseException(String message, Throwable cause){super(message, cause);}
  }

  /**
   * Authentication IDs given after one option, in one of three states: option absent (isFlag
   * false, empty), option present without values (isFlag true, empty), or present with values. A
   * "*" anywhere among the values makes the whole list a wildcard, and then no value is parsed.
   */
  public static class NodeIDList
  {
    private final List<DOFObjectID.Authentication> ids = new ArrayList<>();
    private final boolean isWildcard;
    private final boolean isFlag;

    /**
     * Values are converted in order, so the first malformed ID aborts construction with
     * ParseException. With ["a","*","bad"] the wildcard check wins first and neither "a" nor "bad"
     * is parsed.
     */
    public NodeIDList(List<String> idStrs) throws ParseException
    {
      this.isWildcard = parseWildcard(idStrs);
      this.isFlag = true;
      if(isWildcard) return;
      for(String idStr : idStrs) {
        this.ids.add(parseAuthID(idStr));
      }
    }

    /** Creates an empty list; isFlag tells whether the argument was present without values */
    public NodeIDList(boolean isFlag)
    {
      this.isWildcard = false;
      this.isFlag = isFlag;
    }

    public boolean isFlag() {return isFlag;}
    public boolean isWildcard(){return isWildcard;}
    public int size()
    {
      // A wildcard reports -1 here, whereas the permission, PGID and secret lists report 0 for the
      // same case, so check isWildcard rather than relying on size.
      if(isWildcard) return -1;
      return ids.size();
    }
    public String getCountString()
    {
      if(isWildcard) return "wildcard";
      return Integer.toString(ids.size());
    }
    /**
     * Returns a copy, so changes by the caller do not reach this list.
     */
    public List<DOFObjectID.Authentication> getIDs(){return new ArrayList<>(ids);}
  }

  /**
   * Same three-state layout as NodeIDList, but one value can expand into several permissions
   * because parsePerm returns a whole set.
   */
  public static class PermissionList
  {
    private final List<DOFPermission> permissions = new ArrayList<>();
    private final boolean isWildcard;
    private final boolean isFlag;

    public PermissionList(List<String> permStrs) throws ParseException
    {
      this.isWildcard = parseWildcard(permStrs);
      this.isFlag = true;
      if(isWildcard) return;
      for(String permStr : permStrs) {
        DOFPermissionSet ps = parsePerm(permStr);
        // All permissions of each set are appended in order; duplicates across values are kept as
        // given.
        this.permissions.addAll(ps.getPermissions());
      }
    }

    public PermissionList(boolean isFlag)
    {
      this.isWildcard = false;
      this.isFlag = isFlag;
    }

    public boolean isFlag() {return isFlag;}
    public boolean isWildcard(){return isWildcard;}
    public int size()
    {
      // A wildcard reports 0, the same as an empty list, so isWildcard must be checked to tell the
      // two apart.
      if(isWildcard) return 0;
      return permissions.size();
    }
    public String getCountString()
    {
      if(isWildcard) return "wildcard";
      return Integer.toString(permissions.size());
    }
    public List<DOFPermission> getPerms(){return new ArrayList<>(permissions);}
  }

  /**
   * Same three-state layout, holding the PGID numbers given after --pgid.
   */
  public static class PGIDList
  {
    private final List<Integer> pgids = new ArrayList<>();
    private final boolean isWildcard;
    private final boolean isFlag;

    public PGIDList(List<String> pgidStrs) throws ParseException
    {
      this.isWildcard = parseWildcard(pgidStrs);
      this.isFlag = true;
      if(isWildcard) return;
      for(String s : pgidStrs) {
        // "all", in any letter case, becomes the fixed value 1073741823 instead of being parsed as
        // a number.
        if(s.equalsIgnoreCase(DomainManageArguments.PGID_ALL)) {
          pgids.add(1073741823);
          continue;
        }
        // Non-numeric text throws NumberFormatException and a negative number throws
        // IllegalArgumentException. Neither is a ParseException, so both pass out of the
        // constructor unchanged. Zero is accepted.
        int i = Integer.parseInt(s);
        if(i < 0) throw new IllegalArgumentException("pgid < 0");
        pgids.add(i);
      }
    }

    public PGIDList(boolean isFlag)
    {
      this.isWildcard = false;
      this.isFlag = isFlag;
    }

    public boolean isFlag() {return isFlag;}
    public boolean isWildcard(){return isWildcard;}
    public int size()
    {
      if(isWildcard) return 0;
      return pgids.size();
    }
    public String getCountString()
    {
      if(isWildcard) return "wildcard";
      return Integer.toString(pgids.size());
    }
    public List<Integer> getPGIDs(){return new ArrayList<>(pgids);}
  }

  /**
   * Secrets given after --secret, each as "type" or "type:value". Unlike the other lists it offers
   * validate, which parsing does not call; whoever needs the values checked must call it.
   */
  public static class SecretList
  {
    private final List<Secret> secrets = new ArrayList<>();
    private final boolean isWildcard;
    private final boolean isFlag;

    public SecretList(List<String> secretStrs) throws ParseException
    {
      this.isWildcard = parseWildcard(secretStrs);
      this.isFlag = true;
      if(isWildcard) return;
      for(String secretStr : secretStrs) {
        secrets.add(new Secret(secretStr));
      }
    }

    public SecretList(boolean isFlag)
    {
      this.isWildcard = false;
      this.isFlag = isFlag;
    }

    public boolean isFlag() {return isFlag;}
    public boolean isWildcard(){return isWildcard;}
    public int size()
    {
      if(isWildcard) return 0;
      return secrets.size();
    }
    public String getCountString()
    {
      if(isWildcard) return "wildcard";
      return Integer.toString(secrets.size());
    }
    public List<Secret> getSecrets(){return new ArrayList<>(secrets);}
    /**
     * Checks every secret in order and stops at the first problem. Type 1 must be a braced hex
     * string 66 characters long including the braces. Type 2 may be plain text; only when it
     * starts with "{" must it also end with "}" and hold hex. Other types only need a value.
     */
    public void validate() throws ParseException
    {
      for(Secret s : secrets) {
        if(s.value == null) throw new ParseException("No value set for secret type " + s.type);
        if(s.type == 0x0001) {
          if(!s.value.startsWith("{") || !s.value.endsWith("}")) throw new ParseException("Key must be surrounded by {}");
          if(!DOFUtil.isValidHexString(s.value.substring(1, s.value.length()-1))) throw new ParseException("Invalid key hex string.");
          // For example, "{" plus 64 hex digits plus "}" has length 66 and passes, while 62 hex
          // digits give length 64 and fail here even though the hex check passed.
          if(s.value.length() != 66) throw new ParseException("Invalid key length.");
        }
        // The following is optional
        if(s.type == 0x0002 && s.value.startsWith("{")) {
          if(!s.value.endsWith("}")) throw new ParseException("Value must end with a }");
          if(!DOFUtil.isValidHexString(s.value.substring(1, s.value.length()-1))) throw new ParseException("Invalid SRP6 hex string.");
        }
      }
    }
  }

  /**
   * One secret: a numeric type and an optional value, where value is null when no colon was given.
   */
  public static class Secret
  {
    public final short type;
    public final String value;

    public Secret(short type, String value)
    {
      this.type = type;
      this.value = value;
    }

    /**
     * Splits at the first colon only, so "password:a:b" gives type 2 and value "a:b". "key" alone
     * gives type 1 and a null value, which validate later rejects. An unknown non-numeric type
     * throws NumberFormatException from parseType.
     */
    public Secret(String s)
    {
      if(s.contains(":")) {
        this.type = parseType(s.substring(0, s.indexOf(":")));
        this.value = s.substring(s.indexOf(":")+1);
      }
      else {
        this.type = parseType(s);
        this.value = null;
      }
    }

    /**
     * Only a braced value is decoded; for example, "{0a0b}" gives two bytes. Plain text or a null
     * value gives null, so plain values must be read from value directly.
     */
    public byte[] getValueAsBytes()
    {
      if(value != null && value.startsWith("{") && value.endsWith("}")) {
        return DOFUtil.hexStringToBytes(value.substring(1, value.length()-1));
      }
      else return null;
    }
  }

  // ////////////////
  // NON-STATIC CLASS FIELDS
  // ////////////////

  private final String[] args;
  /**
   * Null when there is no first argument or it starts with "-".
   */
  private final DOFObjectID.Domain domain;
  private final String command;
  private final NodeIDList authIDs;
  private final NodeIDList domainIDs;
  private final NodeIDList groupIDs;
  private final PermissionList permissions;
  private final PGIDList pgids;
  private final SecretList secrets;
  /**
   * Holds credentials from every --credentials option, unlike the other lists, which use only the
   * first occurrence.
   */
  private final List<DOFCredentials> credentials;
  private final NodeIDList initiators;
  /**
   * Null unless some --config option is followed by a value.
   */
  private final DOFAuthenticator.SecureGroupNode.GroupConfig config;
  /**
   * Empty, never null, after a normal parse; null only on the help/version path.
   */
  private final List<String> files;
  private final boolean isVerbose;
  private final boolean isSilent;
  private final boolean isForce;
  private final boolean isTrans;
  private final boolean isHelp;
  private final boolean isVersion;

  // ////////////////
  // CONSTRUCTOR
  // ////////////////

  DomainManageArguments(String[] args) throws ParseException
  {
    // Every later parse reads this quote-stripped copy, so a quoted option name such as
    // "'--authid'" is still recognised.
    this.args = stripQuotes(args);
    isHelp = parseFlag(this.args, FLAG_HELP);
    isVersion = parseFlag(this.args, FLAG_VERSION);
    // The command is parsed even on the help/version path, so getCommand can be non-null there
    // while every other value is null.
    command = parseCommand(this.args);
    // Java requires each final field to be assigned exactly once, so this branch sets all the
    // remaining fields before returning.
    if(isHelp || isVersion) {
      domain = null;
      authIDs = null;
      domainIDs = null;
      groupIDs = null;
      permissions = null;
      pgids = null;
      secrets = null;
      credentials = null;
      initiators = null;
      config = null;
      files = null;
      isVerbose = false;
      isSilent = false;
      isForce = false;
      isTrans = false;
      return;
    }
    // The domain is parsed before the credentials because parseCreds passes it to FormatLoader
    // when a value is neither hex nor a file.
    domain = parseDomain(this.args);
    authIDs = parseIDs(this.args, ARG_AUTHID);
    domainIDs = parseIDs(this.args, ARG_DOMAINID);
    groupIDs = parseIDs(this.args, ARG_GROUPID);
    permissions = parsePermissions(this.args);
    pgids = parsePGIDs(this.args);
    secrets = parseSecrets(this.args);
    credentials = parseCredentials(domain, this.args);
    initiators = parseIDs(this.args, ARG_INITIATOR);
    config = parseGroupConfig(this.args);
    files = parseFiles(this.args);
    isVerbose = parseFlag(this.args, FLAG_VERBOSE);
    isSilent = parseFlag(this.args, FLAG_SILENT);
    isForce = parseFlag(this.args, FLAG_FORCE);
    isTrans = parseFlag(this.args, FLAG_TRANS);
  }

  // ////////////////
  // PUBLIC METHODS
  // ////////////////

  public String[] getArgs(){String[] a = new String[args.length]; System.arraycopy(args, 0, a, 0, args.length); return a;}
  public DOFObjectID.Domain getDomain(){return domain;}
  public String getCommand(){return command;}
  public NodeIDList getAuthIDs(){return authIDs;}
  public NodeIDList getDomainIDs(){return domainIDs;}
  public NodeIDList getGroupIDs(){return groupIDs;}
  public PermissionList getPermissions(){return permissions;}
  public PGIDList getPgids(){return pgids;}
  public SecretList getSecrets(){return secrets;}
  public List<DOFCredentials> getCredentials(){return credentials;}
  public DOFAuthenticator.SecureGroupNode.GroupConfig getConfig(){return config;}
  public NodeIDList getInitiators(){return initiators;}
  public List<String> getFiles(){return files;}
  public boolean isVerbose() {return isVerbose;}
  public boolean isSilent() {return isSilent;}
  public boolean isForce() {return isForce;}
  public boolean isTrans() {return isTrans;}
  public boolean isHelp(){return isHelp;}
  public boolean isVersion(){return isVersion;}

  /**
   * True only for get, list and export; false when no command was found.
   */
  public boolean isReadCommand()
  {
    if(command == null) return false;
    else return command.equals(DomainManageArguments.COMMAND_GET)
            || command.equals(DomainManageArguments.COMMAND_LIST)
            || command.equals(DomainManageArguments.COMMAND_EXPORT);
  }

  /**
   * Lists the domain, the command and the option values; secrets and the boolean flags are not
   * included.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("domain: ").append(domain).append('\n');
    sb.append("command: ").append(command).append('\n');
    sb.append(ARG_AUTHID + ": ").append(authIDs).append('\n');
    sb.append(ARG_DOMAINID + ": ").append(domainIDs).append('\n');
    sb.append(ARG_GROUPID + ": ").append(groupIDs).append('\n');
    sb.append(ARG_PERMISSION + ": ").append(permissions).append('\n');
    sb.append(ARG_PGID + ": ").append(pgids).append('\n');
    sb.append(ARG_CREDENTIALS + ": ").append(credentials).append('\n');
    sb.append(ARG_CONFIG + ": ").append(config).append('\n');
    sb.append(ARG_INITIATOR + ": ").append(initiators).append('\n');
    sb.append(ARG_FILE + ": ").append(files).append('\n');
    return sb.toString();
  }

  // ////////////////
  // PRIVATE STATIC METHODS
  // ////////////////

  private static String[] stripQuotes(String[] args)
  {
    // Builds a new array, so the caller's array is left unmodified.
    String[] newArgs = new String[args.length];
    for(int i = 0; i < args.length; i++)
    {
      String arg = args[i];
      // Repeats while the outer characters form a matching pair, so nested quoting such as
      // "\"'abc'\"" reduces to abc, while a mismatched pair such as "'abc\"" is left as it is.
      while((arg.startsWith("'") && arg.endsWith("'"))
          || (arg.startsWith("\"") && arg.endsWith("\"")))
        arg = arg.substring(1, arg.length()-1);
      newArgs[i] = arg;
    }
    return newArgs;
  }

  private static DOFObjectID.Domain parseDomain(String[] args) throws ParseException
  {
    // The domain is positional: only args[0] is considered, and a leading "-" there means no
    // domain was given.
    if(args.length < 1) return null;
    if(args[0].startsWith("-")) return null;
    try {
      return DOFObjectID.Domain.create(args[0]);
    }
    catch (Exception e) {
      throw new ParseException("Invalid domainID format: " + args[0], e);
    }
  }

  /**
   * Returns the first token not starting with "-" that names a command, ignoring case. Other
   * tokens, such as the domain in args[0], are passed over, and the result is null if none
   * matches.
   */
  private static String parseCommand(String[] args) throws ParseException
  {
    for(int i = 0; i < args.length; i++)
    {
      // Tokens starting with "-" are never compared with command names, but the values that follow
      // options are still compared.
      if(args[i].startsWith("-")) continue; // Skip flags
      if(args[i].equalsIgnoreCase(COMMAND_ADD)) return COMMAND_ADD;
      else if(args[i].equalsIgnoreCase(COMMAND_REMOVE)) return COMMAND_REMOVE;
      else if(args[i].equalsIgnoreCase(COMMAND_ADDTO)) return COMMAND_ADDTO;
      else if(args[i].equalsIgnoreCase(COMMAND_REMOVEFROM)) return COMMAND_REMOVEFROM;
      else if(args[i].equalsIgnoreCase(COMMAND_GRANT)) return COMMAND_GRANT;
      else if(args[i].equalsIgnoreCase(COMMAND_REVOKE)) return COMMAND_REVOKE;
      else if(args[i].equalsIgnoreCase(COMMAND_SET)) return COMMAND_SET;
      else if(args[i].equalsIgnoreCase(COMMAND_CLEAR)) return COMMAND_CLEAR;
      else if(args[i].equalsIgnoreCase(COMMAND_SETDOMAIN)) return COMMAND_SETDOMAIN;
      else if(args[i].equalsIgnoreCase(COMMAND_CLEARDOMAIN)) return COMMAND_CLEARDOMAIN;
      else if(args[i].equalsIgnoreCase(COMMAND_SETGROUP)) return COMMAND_SETGROUP;
      else if(args[i].equalsIgnoreCase(COMMAND_ENABLE)) return COMMAND_ENABLE;
      else if(args[i].equalsIgnoreCase(COMMAND_DISABLE)) return COMMAND_DISABLE;
      else if(args[i].equalsIgnoreCase(COMMAND_GET)) return COMMAND_GET;
      else if(args[i].equalsIgnoreCase(COMMAND_LIST)) return COMMAND_LIST;
      else if(args[i].equalsIgnoreCase(COMMAND_IMPORT)) return COMMAND_IMPORT;
      else if(args[i].equalsIgnoreCase(COMMAND_EXPORT)) return COMMAND_EXPORT;
    }
    return null;
  }

  /**
   * Uses only the first occurrence of argName. Values run until the next token starting with "--",
   * so a value beginning with a single "-" is still collected. For example, "--authid a b --force"
   * collects [a, b].
   */
  private static NodeIDList parseIDs(String[] args, String argName) throws ParseException
  {
    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equalsIgnoreCase(argName))
      {
        List<String> l = new ArrayList<>();
        while((i+1 < args.length) && !args[i+1].startsWith("--")) {
          i++;
          l.add(args[i]);
        }
        // An option with no values still yields a list with isFlag true, so callers can tell
        // "given but empty" from "absent".
        if(l.size() > 0) return new NodeIDList(l);
        else return new NodeIDList(true);
      }
    }
    return new NodeIDList(false);
  }

  /**
   * Same scanning rule as parseIDs, applied to --permission.
   */
  private static PermissionList parsePermissions(String[] args) throws ParseException
  {
    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equalsIgnoreCase(ARG_PERMISSION))
      {
        List<String> l = new ArrayList<>();
        while((i+1 < args.length) && !args[i+1].startsWith("--")) {
          i++;
          l.add(args[i]);
        }
        if(l.size() > 0) return new PermissionList(l);
        else return new PermissionList(true);
      }
    }
    return new PermissionList(false);
  }

  /**
   * Scans the whole array and gathers the values of every --credentials occurrence, so
   * "--credentials a --credentials b" gives two entries. The list is empty, never null, when the
   * option is absent or has no values.
   */
  private static List<DOFCredentials> parseCredentials(DOFObjectID.Domain domain, String[] args) throws ParseException
  {
    List<DOFCredentials> creds = new ArrayList<>();
    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equalsIgnoreCase(ARG_CREDENTIALS)) {
        while((i+1 < args.length) && !args[i+1].startsWith("--")) {
          i++;
          // Each value is converted at once, so the first bad credential aborts the whole
          // constructor.
          creds.add(parseCreds(domain, args[i]));
        }
      }
    }
    return creds;
  }

  /**
   * Same scanning rule as parseIDs, applied to --pgid.
   */
  private static PGIDList parsePGIDs(String[] args) throws ParseException
  {
    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equalsIgnoreCase(ARG_PGID))
      {
        List<String> l = new ArrayList<>();
        while((i+1 < args.length) && !args[i+1].startsWith("--")) {
          i++;
          l.add(args[i]);
        }
        if(l.size() > 0) return new PGIDList(l);
        else return new PGIDList(true);
      }
    }
    return new PGIDList(false);
  }

  /**
   * Same scanning rule as parseIDs, applied to --secret; here secrets are only split into type and
   * value, not validated.
   */
  private static SecretList parseSecrets(String[] args) throws ParseException
  {
    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equalsIgnoreCase(ARG_SECRET))
      {
        List<String> l = new ArrayList<>();
        while((i+1 < args.length) && !args[i+1].startsWith("--")) {
          i++;
          l.add(args[i]);
        }
        if(l.size() > 0) return new SecretList(l);
        else return new SecretList(true);
      }
    }
    return new SecretList(false);
  }

  /**
   * Takes the value after the first --config that has one. A --config with no value is skipped and
   * the scan continues, and null means there is no usable --config.
   */
  private static DOFAuthenticator.SecureGroupNode.GroupConfig parseGroupConfig(String[] args) throws ParseException
  {
    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equalsIgnoreCase(ARG_CONFIG)) {
        if((i+1 < args.length) && !args[i+1].startsWith("--")) {
          i++;
          return parseConfig(args[i]);
        }
      }
    }
    return null;
  }

  /**
   * Same scanning rule as parseIDs, applied to --file. It returns the raw strings without checking
   * that the files exist, and an option with no values gives an empty list, just like an absent
   * one.
   */
  private static List<String> parseFiles(String[] args) throws ParseException
  {
    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equalsIgnoreCase(ARG_FILE))
      {
        List<String> l = new ArrayList<>();
        while((i+1 < args.length) && !args[i+1].startsWith("--")) {
          i++;
          l.add(args[i]);
        }
        return l;
      }
    }
    return new ArrayList<>();
  }

  /** Check for any given flag (e.g. --verbose, --silent, etc.) */
  public static boolean parseFlag(String[] args, String flag)
  {
    // Presence anywhere counts, including in a value position after another option.
    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equalsIgnoreCase(flag)) return true;
    }
    return false;
  }

  //////////////
  // PRIVATE HELPER STATIC METHODS
  //////////////

  private static DOFObjectID.Authentication parseAuthID(String id) throws ParseException
  {
    // Any failure from the ID factory is wrapped, so callers see a single ParseException that
    // carries the offending text.
    try {
      return DOFObjectID.Authentication.create(id);
    }
    catch (Exception e) {
      throw new ParseException("Invalid authentication ID format: " + id, e);
    }
  }

  /**
   * Tries three forms in a fixed order: hex string, then existing file, then text handled by
   * FormatLoader. A value that is valid hex is never read as a file name, even if a file of that
   * name exists.
   */
  private static DOFPermissionSet parsePerm(String perm) throws ParseException
  {
    try {
      if(isHex(perm)) {
        byte[] permBytes = DOFUtil.hexStringToBytes(perm);
        // Hex input and file input each yield a set holding exactly one permission built from the
        // raw bytes.
        return new DOFPermissionSet.Builder().addPermission(DOFPermission.create(permBytes)).build();
      }
      else if(isFile(perm)) {
        byte[] permBytes = loadFileBytes(perm);
        return new DOFPermissionSet.Builder().addPermission(DOFPermission.create(permBytes)).build();
      }
      else {
        return FormatLoader.loadPermission(perm);
      }
    }
    catch (Exception e) {
      // Any exception, including an I/O error from reading the file, becomes a ParseException that
      // names the value.
      throw new ParseException("Invalid permission format: " + perm, e);
    }
  }

  /**
   * Follows the same hex, then file, then format order as parsePerm. Only the format loader uses
   * the domain, which is null when no domain was given.
   */
  private static DOFCredentials parseCreds(DOFObjectID.Domain domain, String creds) throws ParseException
  {
    try {
      if(isHex(creds)) {
        return DOFCredentials.create(DOFUtil.hexStringToBytes(creds));
      }
      else if(isFile(creds)) {
        return DOFCredentials.create(loadFileBytes(creds));
      }
      else {
        return FormatLoader.loadCredentials(creds, domain);
      }
    }
    catch (Exception e) {
      // The cause's message is appended so the user sees why the value was rejected.
      throw new ParseException("Invalid credentials format " + creds + ": " + e.getMessage(), e);
    }
  }

  private static DOFAuthenticator.SecureGroupNode.GroupConfig parseConfig(String config) throws ParseException
  {
    try {
      // The whole config text goes to FormatLoader, and its errors are rewrapped the same way as
      // credential errors.
      return FormatLoader.loadGroupConfig(config);
    }
    catch (Exception e) {
      throw new ParseException("Invalid group config format " + config + ": " + e.getMessage(), e);
    }
  }

  private static boolean isHex(String s){return DOFUtil.isValidHexString(s);}

  /**
   * A path counts only if it exists and is not a directory. Any exception during the check is
   * treated as "not a file", which sends the value on to FormatLoader.
   */
  private static boolean isFile(String s)
  {
    try {
      File f = new File(s);
      return f.exists() && !f.isDirectory();
    }
    catch(Exception e){return false;}
  }

  private static byte[] loadFileBytes(String fileName) throws Exception
  {
    // The whole file is read with one read call into an array sized from the file's length.
    RandomAccessFile raf = new RandomAccessFile(fileName, "r");
    byte[] b = new byte[(int)raf.length()];
    raf.read(b);
    raf.close();
    return b;
  }

  /**
   * True as soon as any element is exactly "*"; an empty list gives false.
   */
  private static boolean parseWildcard(List<String> inputs)
  {
    for(String s : inputs) {
      if(parseWildcard(s)) return true;
    }
    return false;
  }

  private static boolean parseWildcard(String input)
  {
    if(input.equals(WILDCARD)) return true;
    else return false;
  }

  /**
   * Names are matched ignoring case, and anything else must be a decimal short. For example, "3"
   * gives 3, while "abc" or "70000" throws NumberFormatException.
   */
  private static short parseType(String type)
  {
    if(type.equalsIgnoreCase("key")) return 1;
    else if(type.equalsIgnoreCase("password")) return 2;
    else return Short.parseShort(type);
  }
}
