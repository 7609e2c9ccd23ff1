/*
 * Prepares and runs a native VPN daemon. It copies an executable built for one CPU ABI
 * (architecture) from the app assets into the cache directory, writes a text config file there,
 * and starts the executable as a child process pointed at that file. writeConfigFile builds the
 * text through getConfigFile, buildVpnConnectArgs passes the same cache path to the daemon, and
 * execute launches it, extends LD_LIBRARY_PATH and reads its merged output. Output lines go to a
 * log listener, and in collecting mode the full output, exit value and broken-PIE flag go to a
 * completion listener. Static helpers escape and format config values.
 */
package com.calnovel.vpn;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bralevex.vpn.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Vector;

public class DaemonExecutor
{

    private final String TAG = "xnvpn";

    private static final String BROKEN_PIE_PATH = "/data/data/com.calnovel.vpn/cache/pievpn";
    private static final String BROKEN_PIE_ERROR = "syntax error";

    private static final String NOPIE_OPENVPN_NAME = "nopie_openvpn";
    private static final String PIE_OPENVPN_NAME = "pie_openvpn";

    private static final String DUMP_PATH_PREFIX = "Dump path: ";
    private static final String CONFIG_FILE_NAME = "android.conf";

    public final static long MAX_EMBED_FILE_SIZE = 2048 * 1024; // 2048kB

    public final static String EXTRA_PROFILEUUID = "de.blinkt.openvpn.profileUUID";
    // Pseudo protocol for using a file embedded into the config file
    public static final String INLINE_TAG = "[[INLINE]]";
    /**
     * isEmbedded treats a value that starts with either this tag or INLINE_TAG as embedded
     * content.
     */
    public static final String DISPLAYNAME_TAG = "[[NAME]]";

    private Context mContext;
    /**
     * Holds the text after "Dump path: " from the last output line that carried it during a
     * non-collecting run.
     */
    private String mDumpPath;
    /**
     * The most recently started daemon process, which execute destroys when reading its output
     * fails.
     */
    private Process mProcess;

    /**
     * Once set to true by a matching output line, it is never reset here, so it stays true for
     * later execute calls on the same instance.
     */
    private boolean mBrokenPie = false;

    private boolean mNoProcessExitStatus = false;

    private OnDaemonFinallyExecuteListener daemonFinallyExecuteListener;
    private OnConnectionLogChangeListener connectionLogChangeListener;

    public DaemonExecutor(Context context)
    {
        this.mContext = context;
    }

    private String writeMiniVPN(boolean noPieVariant)
    {
        String[] abis;
        if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            //noinspection NewApi
            abis = getSupportedAbisLollipop();
        } else {
            //noinspection deprecation
            abis =new String[]{android.os.Build.CPU_ABI, android.os.Build.CPU_ABI2};
        }
        
        String nativeABI = NativeUtils.getNativeAPI();
       
        // If the ABI reported by the native library differs from the device's first ABI, only the
        // native one is tried.
        if (!nativeABI.equals(abis[0]))
        {
            Log.w(TAG, mContext.getResources().getString(R.string.abi_mismatch));
            abis = new String[]{nativeABI};
        }

        for(String abi :abis)
        {
            // The cached copy is named "c_" plus the executable name plus "." plus the ABI, for
            // example c_pie_openvpn.x86.
            File daemonExecutable = new File (mContext.getCacheDir(), "c_" +
                    getMiniVPNExecutableName(noPieVariant)+"." + abi);

            // An existing executable copy is reused without rewriting it, and only a missing or
            // non-executable file is copied from assets; the first ABI that succeeds wins.
            if((daemonExecutable.exists() && daemonExecutable.canExecute()) || writeMiniVPNBinary(abi, daemonExecutable,
                    noPieVariant))
                return daemonExecutable.getPath();
        }

        return null;

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String[] getSupportedAbisLollipop()
    {
        return Build.SUPPORTED_ABIS;
    }

    /**
     * A PIE binary is chosen only when the caller does not ask for the non-PIE variant and the
     * device runs Jelly Bean or later; otherwise the non-PIE name is returned.
     */
    private String getMiniVPNExecutableName(boolean noPieVariant)
    {
        if(noPieVariant)
            return NOPIE_OPENVPN_NAME;
        else if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.JELLY_BEAN)
            return PIE_OPENVPN_NAME;
        else
            return NOPIE_OPENVPN_NAME;

    }

    private boolean writeMiniVPNBinary(String abi, File executableFile, boolean noPieVariant)
    {
        InputStream mvpnbin;
        String execbinaryname = getMiniVPNExecutableName(noPieVariant);

        try {
            // The asset name has no "c_" prefix, and an asset that fails to open means this ABI is
            // not bundled, so the caller moves on to the next ABI.
            mvpnbin = mContext.getAssets().open(execbinaryname+"." + abi);
        } catch (IOException errabi) {
            return false;
        }

        try (mvpnbin) {
            FileOutputStream fileOutputStream = new FileOutputStream(executableFile);

            byte buf[] = new byte[4096];
            int lenread = mvpnbin.read(buf);

            // read returns -1 at end of stream, so the loop copies the asset in chunks of up to
            // 4096 bytes until then.
            while (lenread > 0) {
                fileOutputStream.write(buf, 0, lenread);
                lenread = mvpnbin.read(buf);
            }

            fileOutputStream.close();

            // A file that cannot be marked executable counts as a failure, so writeMiniVPN tries
            // the next ABI.
            if (!executableFile.setExecutable(true)) {
                Log.i(TAG, "Failed to make daemon executable");
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG,e.getMessage());
            return false;
        }
    }

    /* returns collected process output */
    public String execute(String[] vpnArgs, boolean collectOutput, boolean noPieVariant)
    {
        Vector<String> argvector = new Vector<String>();

        String mvpnExecutable = writeMiniVPN(noPieVariant);

        // This exception is thrown before the try block below, so it reaches the caller instead of
        // being turned into a returned message.
        if (mvpnExecutable == null || mvpnExecutable.isEmpty())
            throw new RuntimeException("Fail to find daemon path");
        else
            argvector.add(mvpnExecutable); //first index indicates path to execute

        for (String arg : vpnArgs)
            argvector.add(arg);


        ProcessBuilder processBuilder = new ProcessBuilder(argvector);

        // Swaps the cache part of the executable path for the sibling lib directory, for example
        // /x/app/cache/c_pie_openvpn.x86 becomes /x/app/lib.
        String libraryPath = argvector.get(0).replaceFirst("/cache/.*$", "/lib");
        String ldLibraryPath = processBuilder.environment().get("LD_LIBRARY_PATH");

        // The lib directory is appended after any LD_LIBRARY_PATH the process already inherits.
        if (ldLibraryPath == null)
            ldLibraryPath = libraryPath;
        else
            ldLibraryPath += ":" + libraryPath;

        // Prepend the app's native library directory when it differs
        if (!libraryPath.equals(mContext.getApplicationInfo().nativeLibraryDir))
        {
            ldLibraryPath = mContext.getApplicationInfo().nativeLibraryDir + ":" + ldLibraryPath;
        }

        processBuilder.environment().put("LD_LIBRARY_PATH", ldLibraryPath);

        // Merging stderr into stdout lets the single reader below see error lines, such as the
        // broken-PIE messages.
        processBuilder.redirectErrorStream(true);
        StringBuilder errString = new StringBuilder();

        try {

            mProcess = processBuilder.start();

            // Close the process input, we don't write anything in to
            // the process.
            mProcess.getOutputStream().close();

            BufferedReader errreader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
            if (!collectOutput) {
                String errline;
                while ((errline = errreader.readLine()) != null) {
                    // Output lines are scanned as they arrive, so a later dump-path line replaces
                    // an earlier one.
                    if (errline.startsWith(DUMP_PATH_PREFIX)) //extract dump path
                        mDumpPath = errline.substring(DUMP_PATH_PREFIX.length());

                    // A line starting with the cached daemon path, or containing "syntax error",
                    // marks the PIE binary as unusable.
                    if (errline.startsWith(BROKEN_PIE_PATH) || errline.contains(BROKEN_PIE_ERROR)) // detect broken PIE support
                        mBrokenPie = true;

                    try {
                        // Lines mentioning MANAGEMENT or VERIFY OK are left out of both the log
                        // and the listener, and an exception from the listener is caught so that
                        // reading goes on.
                        if(!errline.contains("MANAGEMENT")&&!errline.contains("VERIFY OK")) {
                            Log.i(TAG, errline);
                            if (connectionLogChangeListener != null) {
                                connectionLogChangeListener.onChanged(errline);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Exceptions from closing the reader or waiting for the exit are ignored.
                try {
                    errreader.close();
                    mProcess.waitFor();
                } catch (Exception e) {
                }

                // Only the collecting branch appends to errString, so this mode returns an empty
                // string.
                return errString.toString();
            } else {
                char buf[] = new char[1024];
                int len;

                // Reads until read returns -1 at end of output, appending up to 1024 characters at
                // a time.
                while ((len = errreader.read(buf)) > 0)
                    errString.append(buf, 0, len);

                errreader.close();

                // The output has ended, so the daemon is exiting: an interrupt does not stop the
                // wait for its exit value, and is kept for the caller.
                boolean interrupted = false;
                while (true) {
                    try {
                        mProcess.waitFor();
                        break;
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted)
                    Thread.currentThread().interrupt();

                if (daemonFinallyExecuteListener != null) {
                    // The exit value is read after waitFor has returned, so the process has
                    // already ended when the listener receives it.
                    daemonFinallyExecuteListener.onFinally(true, errString.toString(), mProcess.exitValue(), mBrokenPie);
                }


                return errString.toString();
            }


        } catch (Exception e) {

            Log.e(TAG,"Error reading from output of XnVPN process" + e.getLocalizedMessage());
            e.printStackTrace();

            // Any exception from starting or reading the process destroys it and returns the
            // exception message in place of the output.
            if (mProcess != null)
                mProcess.destroy();

            return e.getMessage();
        }

    }

    /**
     * Returns everything after the first INLINE_TAG, so "[[INLINE]]abc" gives "abc"; a string
     * without the tag comes back unchanged.
     */
    public static String getEmbeddedContent(String jStr) {
        if (!jStr.contains(INLINE_TAG))
            return jStr;

        return jStr.substring(jStr.indexOf(INLINE_TAG) + INLINE_TAG.length());
    }

    /**
     * A null option counts as not embedded instead of raising an exception.
     */
    public static boolean isEmbedded(String option) {
        if (option == null)
            return false;
        return (option.startsWith(INLINE_TAG) || option.startsWith(DISPLAYNAME_TAG));
    }
    /**
     * Backslashes are escaped before quotes and newlines so that the backslashes added for those
     * are not doubled again.
     */
    public static String openVpnEscape(String unescaped) {
        if (unescaped == null)
            return null;
        String escapedString = unescaped.replace("\\", "\\\\");
        escapedString = escapedString.replace("\"", "\\\"");

        escapedString = escapedString.replace("\n", "\\n");

        // The value is wrapped in quotes when escaping changed it or it holds a space, # or ;, or
        // is empty: a b becomes "a b" and an empty value becomes "".
        if (!escapedString.equals(unescaped) ||
                escapedString.contains(" ") ||
                escapedString.contains("#") ||
                escapedString.contains(";") ||
                escapedString.equals("")) {
            escapedString = '"' + escapedString + '"';
        }

        return escapedString;
    }

    /**
     * A null value gives a placeholder line, an embedded value gives a <tag>…</tag> block, and
     * anything else gives "tag value" with the value escaped; for example "ca /d/cafile" is
     * returned with a trailing newline.
     */
    public static String insertFileData(String cfgentry, String filedata) {
        if (filedata == null)
            return String.format("%s %s\n", cfgentry, "file missing in config profile");
        else if (DaemonExecutor.isEmbedded(filedata))
            return String.format(Locale.ENGLISH, "<%s>\n%s\n</%s>\n", cfgentry, DaemonExecutor.getEmbeddedContent(filedata), cfgentry);
        else
            return String.format(Locale.ENGLISH, "%s %s\n", cfgentry, DaemonExecutor.openVpnEscape(filedata));
    }

    /**
     * Both writeConfigFile and buildVpnConnectArgs use this path, so the daemon reads the file
     * that was written.
     */
    public static String getConfigFilePath(Context ctx)
    {
        return (ctx.getCacheDir().getAbsolutePath() + "/" + CONFIG_FILE_NAME);
    }

    /**
     * protocolType 1 selects TCP and adds tls-auth; any other value selects UDP. lport is added,
     * in place of nobind, only with customLocalPort.
     */
    public String getConfigFile(String ip, int port, boolean queryProxy, boolean customLocalPort, String localPortNum, int protocolType) {
        // The cache directory also holds the unix management socket, named mgmtsocket in the text
        // below.
        File vpnConfigFile = mContext.getCacheDir();
        String config = "";

        config += "# Enables connection to GUI\n";
        config += "management ";

        config += vpnConfigFile.getAbsolutePath() + "/mgmtsocket";
        config += " unix\n";

        config += "management-client\n";

        // Query (stdin) for the management password
        config += "management-query-passwords\n";

        config += "management-hold\n\n";
        config += "machine-readable-output\n";
        config += "allow-recursive-routing\n";
        config += "ifconfig-nowarn\n";
        config += "client\n";
        config += "verb 3\n";
        config += "connect-retry-max 5\n";
        config += "connect-retry 5\n";
        config += "resolv-retry 60\n";
        config += "dev tun\n";
        config += "tun-mtu 1500\n";
        config += "tun-mtu-extra 32\n";
        config += "mssfix 1450\n";
        config += "auth-user-pass\n";
        // These paths carry no inline tag, so they are written as plain ca and tls-auth file
        // lines, and they are quoted only if the cache path contains a space, # or ;.
        config += insertFileData("ca", mContext.getCacheDir().getAbsolutePath() + "/cafile");
        if (protocolType == 1)
            config += insertFileData("tls-auth", mContext.getCacheDir().getAbsolutePath() + "/tls");
        config += "comp-lzo\n";
        // The daemon gets nobind by default; lport with the caller's value replaces it only when
        // customLocalPort is set.
        if(!customLocalPort) {
            config += "nobind\n";
        }else {
            config += "lport " + localPortNum + "\n";
        }
        config += "persist-tun\n";
        config += "persist-key\n";
        config += "preresolve\n";
        config += "remote " + ip + " " + port + "\n";
        if(protocolType == 1)
            config += "proto tcp\n";
        else
            config += "proto udp\n";
        config += "connect-timeout 60\n";
        config += "mute-replay-warnings\n";

        // management-query-proxy is added only when the caller asks for proxy querying.
        if (queryProxy)
            config += "management-query-proxy\n";

        return config;
    }

    /**
     * Produces ["--config", <cache>/android.conf]; writeConfigFile must run before execute is
     * called with these arguments, or the daemon finds no config.
     */
    public String[] buildVpnConnectArgs() throws Exception
    {
        Vector<String> vpnargs = new Vector<String>();

        vpnargs.add("--config");
        vpnargs.add (getConfigFilePath(this.mContext));

        return vpnargs.toArray(new String[vpnargs.size()]);
    }

    /**
     * FileWriter opens without append, so each call replaces the previous config.
     */
    public void writeConfigFile(String ip, int port, boolean queryProxy, boolean customLocalPort, String localPortNum, int protocolType) throws IOException
    {
        FileWriter vpnConfigOut = new FileWriter(getConfigFilePath(this.mContext));
        vpnConfigOut.write(getConfigFile(ip, port, queryProxy, customLocalPort, localPortNum, protocolType));
        vpnConfigOut.flush();
        vpnConfigOut.close();
    }

    /**
     * execute checks for null before each callback, so passing null stops the notifications.
     */
    public void setOnDaemonFinallyExecuteListener(OnDaemonFinallyExecuteListener onDaemonFinallyExecuteListener) {
        this.daemonFinallyExecuteListener = onDaemonFinallyExecuteListener;
    }

    public void setOnConnectionLogChangeListener(OnConnectionLogChangeListener onConnectionLogChangeListener) {
        this.connectionLogChangeListener = onConnectionLogChangeListener;
    }
}
