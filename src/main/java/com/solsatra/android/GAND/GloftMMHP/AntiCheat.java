/*
 * Checks the device and the running process for signs of tampering: root, an attached debugger,
 * installed packages on fixed blocklists, hooking frameworks and suspicious entries in the
 * process's own memory map. performSecurityCheck runs five detectors in a fixed order, collects a
 * sentence for each one that fires, logs the summary and returns false if any fired.
 * performRuntimeCheck is a lighter pass that reruns only the memory-map scan and the package
 * blocklist and returns nothing. The one piece of shared state is the Context from the
 * constructor, which the detectors use for PackageManager and ApplicationInfo lookups. Every
 * finding ends up only in log output under TAG.
 */
package com.solsatra.android.GAND.GloftMMHP;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AntiCheat 
{
	private static final String TAG = "OAC_AntiCheat";
    /**
     * Set once by the constructor and never reassigned; isDebuggerAttached and every
     * PackageManager lookup read it.
     */
    private Context context;
    
    // Known cheat/hack applications
    private static final String[] CHEAT_APPS = {
        "com.cheatengine.cegui",
        "org.sbtools.gamehack",
        "com.enjoysports.gamekillerapp",
        "com.luckypatcher.free",
        "com.leo.playcard",
        "com.forpda.lp",
        "com.chelpus.lackypatch",
        "com.dimonvideo.luckypatcher",
        "com.catch_.game_guardian",
        "org.freedomotic",
        "jasi2169.patcher",
        "com.android.vending.billing.InAppBillingService.LACK",
        "com.android.vending.billing.InAppBillingService.LOCK",
        "com.android.vendinc",
        "uret.jasi2169.patcher",
        "com.zune.gamekiller",
        "com.aag.creehack"
    };
    
    // Xposed/Substrate packages
    private static final String[] XPOSED_PACKAGES = {
        "de.robv.android.xposed.installer",
        "de.robv.android.xposed",
        "com.saurik.substrate",
        "com.topjohnwu.magisk"
    };
    
    // Common root file paths
    private static final String[] ROOT_PATHS = {
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su"
    };

    /**
     * The context must be non-null, because nothing checks it here and the detectors dereference
     * it on their first use.
     */
    public AntiCheat(Context context) {
        this.context = context;
    }

    /**
     * Perform comprehensive security check
     */
    public boolean performSecurityCheck() {
        // Each detector that fires appends a sentence ending in ". " so the messages join cleanly,
        // e.g. root plus debugger gives "Root access detected. Debugger detected. ".
        StringBuilder detectedThreats = new StringBuilder();
        // All five detectors always run even after one has fired, so the report lists every threat
        // found rather than just the first.
        boolean isClean = true;
        
        // Check for root access
        if (isDeviceRooted()) {
            detectedThreats.append("Root access detected. ");
            isClean = false;
            Log.w(TAG, "SECURITY THREAT: Root access detected");
        }
        
        // Check for debugger
        if (isDebuggerAttached()) {
            detectedThreats.append("Debugger detected. ");
            isClean = false;
            Log.w(TAG, "SECURITY THREAT: Debugger attached");
        }
        
        // Check for cheat applications
        List<String> cheatApps = detectCheatApplications();
        if (!cheatApps.isEmpty()) {
            // The list is appended through its toString, e.g. "[Label A, Label B]", and holds app
            // labels rather than package names.
            detectedThreats.append("Cheat applications detected: ").append(cheatApps).append(". ");
            isClean = false;
            Log.w(TAG, "SECURITY THREAT: Cheat apps found: " + cheatApps);
        }
        
        // Check for Xposed/Substrate framework
        if (isXposedActive()) {
            detectedThreats.append("Framework modification detected. ");
            isClean = false;
            Log.w(TAG, "SECURITY THREAT: Xposed/Substrate detected");
        }
        
        // Check for suspicious processes
        List<String> suspiciousProcesses = detectSuspiciousProcesses();
        if (!suspiciousProcesses.isEmpty()) {
            detectedThreats.append("Suspicious processes detected: ").append(suspiciousProcesses).append(". ");
            isClean = false;
            Log.w(TAG, "SECURITY THREAT: Suspicious processes: " + suspiciousProcesses);
        }
        
        if (!isClean) {
            Log.e(TAG, "=== SECURITY CHECK FAILED ===");
            Log.e(TAG, "Threats detected: " + detectedThreats.toString());
            
            // The combined text is handed to reportSecurityViolation, which writes it as one
            // warning log line.
            reportSecurityViolation(detectedThreats.toString());
        } else {
            Log.i(TAG, "Security check passed - device is clean");
        }
        
        // True only when none of the five detectors fired.
        return isClean;
    }

    /**
     * Check if device has root access
     */
    private boolean isDeviceRooted() {
        // Check for root files
        for (String path : ROOT_PATHS) {
            // File.exists can throw SecurityException; catching it here lets one unreadable path
            // be skipped without stopping the loop.
            try {
                File file = new File(path);
                if (file.exists()) {
                    Log.w(TAG, "Root file found: " + path);
                    // The first hit returns at once, so the later stages are skipped; the order is
                    // root files, root packages, build tags, then launching su.
                    return true;
                }
            } catch (Exception e) {
                // Continue checking
            }
        }
        
        // Check for SuperSU/SuperUser apps
        String[] rootApps = {
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su"
        };
        
        PackageManager pm = context.getPackageManager();
        for (String packageName : rootApps) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the next line means the package exists.
                pm.getPackageInfo(packageName, 0);
                Log.w(TAG, "Root app found: " + packageName);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Continue checking
            }
        }
        
        // Check build tags
        String buildTags = Build.TAGS;
        // Build.TAGS may be null, hence the guard; a tag string containing "test-keys" counts as
        // rooted.
        if (buildTags != null && buildTags.contains("test-keys")) {
            Log.w(TAG, "Test-keys build detected");
            return true;
        }
        
        // Try to execute su command
        try {
            // A process that merely starts counts as root. Its exit status and output are never
            // read, it is destroyed at once, and only IOException from launching means "not rooted".
            Runtime.getRuntime().exec("su").destroy();
            Log.w(TAG, "SU command executed successfully");
            return true;
        } catch (IOException e) {
            // Not rooted
        }
        
        return false;
    }

    /**
     * Check if debugger is attached
     */
    private boolean isDebuggerAttached() {
        // Masks the debuggable flag bit from the app's own ApplicationInfo.
        boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        boolean debuggerConnected = Debug.isDebuggerConnected();
        
        // The result is true whenever a debugger is connected, debuggable build or not; this
        // branch only adds a separate log line for the non-debuggable case.
        if (debuggerConnected && !debuggable) {
            Log.w(TAG, "Debugger attached to non-debuggable build!");
            return true;
        }
        
        return debuggerConnected;
    }

    /**
     * Detect known cheat applications
     */
    private List<String> detectCheatApplications() {
        List<String> detectedCheats = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        
        for (String cheatPackage : CHEAT_APPS) {
            try {
                // Each installed entry of CHEAT_APPS adds one item, in array order, so the list is
                // empty when none is installed.
                PackageInfo info = pm.getPackageInfo(cheatPackage, 0);
                // loadLabel gives the user-visible name, so two packages sharing a label yield the
                // same string twice.
                detectedCheats.add(info.applicationInfo.loadLabel(pm).toString());
                Log.w(TAG, "Cheat app detected: " + cheatPackage);
            } catch (PackageManager.NameNotFoundException e) {
                // App not found, continue
            }
        }
        
        return detectedCheats;
    }

    /**
     * Check if Xposed or Substrate framework is active
     */
    private boolean isXposedActive() {
        // Check for Xposed installer packages
        PackageManager pm = context.getPackageManager();
        for (String xposedPackage : XPOSED_PACKAGES) {
            try {
                pm.getPackageInfo(xposedPackage, 0);
                Log.w(TAG, "Xposed/Substrate detected: " + xposedPackage);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Not found, continue
            }
        }
        
        // Check for Xposed in stack trace
        try {
            // Throwing and catching a fresh exception captures the current thread's call stack;
            // any frame whose class name contains either substring counts as a hit.
            throw new Exception();
        } catch (Exception e) {
            for (StackTraceElement element : e.getStackTrace()) {
                if (element.getClassName().contains("XposedBridge") || 
                    element.getClassName().contains("EdXposed")) {
                    Log.w(TAG, "Xposed bridge detected in stack trace");
                    return true;
                }
            }
        }
        
        // Check for Xposed files
        String[] xposedFiles = {
            "/system/framework/XposedBridge.jar",
            "/system/lib/libxposed_art.so"
        };
        
        // Falls through to false only when neither fixed framework file exists.
        for (String path : xposedFiles) {
            if (new File(path).exists()) {
                Log.w(TAG, "Xposed file detected: " + path);
                return true;
            }
        }
        
        return false;
    }

    /**
     * Detect suspicious processes of the installed apps; the platform lists no other app's running
     * processes
     */
    private List<String> detectSuspiciousProcesses() {
        // An empty list means no installed app's process name contains any of these substrings.
        List<String> suspicious = new ArrayList<>();
        // Matched against lowercased process names, so these entries must stay lowercase or they
        // can never match.
        String[] suspiciousNames = {
            "gameguardian",
            "cheatengine",
            "gamehack",
            "gamekiller",
            "sbgamehacker",
            "luckypatcher",
            "creehack",
            "freedroid"
        };
        
        try {
            PackageManager pm = context.getPackageManager();
            
            if (pm != null) {
                List<ApplicationInfo> apps = 
                    pm.getInstalledApplications(0);
                
                if (apps != null) {
                    for (ApplicationInfo appInfo : apps) {
                        // Lowercasing makes the match case-insensitive, e.g.
                        // "com.Example.GameKiller" becomes "com.example.gamekiller" and matches
                        // "gamekiller", while the original casing is what gets stored.
                        String processName = appInfo.processName.toLowerCase();
                        
                        for (String suspiciousName : suspiciousNames) {
                            if (processName.contains(suspiciousName)) {
                                suspicious.add(appInfo.processName);
                                Log.w(TAG, "Suspicious process detected: " + appInfo.processName);
                                // Stops at the first matching substring so each app is added at
                                // most once.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan early, but apps already found stay in the list that is
            // returned.
            Log.e(TAG, "Error detecting suspicious processes", e);
        }
        
        return suspicious;
    }

    /**
     * Detect memory modification attempts
     */
    public boolean detectMemoryModification() {
        try {
            // Check the process memory map for known hooking/editing libraries
            String mapsFile = "/proc/self/maps";
            // Each line of /proc/self/maps describes one mapped memory region of this process,
            // often with the path of its backing file.
            BufferedReader reader = new BufferedReader(new FileReader(mapsFile));
            String line;
            
            String[] suspiciousLibs = {
                "xposed",
                "substrate",
                "frida",
                "gameguardian"
            };
            
            while ((line = reader.readLine()) != null) {
                String lowercaseLine = line.toLowerCase();
                
                for (String lib : suspiciousLibs) {
                    // The first line containing any of the substrings closes the reader and
                    // returns true.
                    if (lowercaseLine.contains(lib)) {
                        Log.w(TAG, "Suspicious library detected in memory: " + line);
                        reader.close();
                        return true;
                    }
                }
            }
            
            reader.close();
        } catch (IOException e) {
            // An unreadable maps file is logged and then treated as no modification found, giving
            // false.
            Log.e(TAG, "Error reading memory maps", e);
        }
        
        return false;
    }

    /**
     * Log a security violation report
     */
    private void reportSecurityViolation(String details) {
        // Writes a single warning log line with the details and nothing more.
        Log.w(TAG, "Reporting security violation to server: " + details);
    }

    /**
     * Runtime security check
     */
    public void performRuntimeCheck() {
        // Each finding is reported separately, so a memory hit and a package hit produce two
        // reports.
        if (detectMemoryModification()) {
            Log.e(TAG, "RUNTIME SECURITY VIOLATION: Memory modification detected");
            reportSecurityViolation("Memory modification detected during runtime");
        }
        
        // Check for cheat apps
        List<String> cheatApps = detectCheatApplications();
        if (!cheatApps.isEmpty()) {
            Log.e(TAG, "RUNTIME SECURITY VIOLATION: Cheat apps detected: " + cheatApps);
            reportSecurityViolation("Cheat apps detected: " + cheatApps);
        }
    }
}
