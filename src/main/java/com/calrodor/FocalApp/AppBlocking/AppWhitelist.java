/*
 * Holds three fixed sets of package names and answers whether a package may be kept off the block
 * list. ESSENTIAL_APPS and EXEMPT_APPS together form the allow side that isAllowed consults.
 * BLOCKED_SYSTEM_APPS is a separate list of pre-installed packages that isAllowed never reads. The
 * sets are built once when the class loads and are shared by every caller through static fields.
 * BlockListManager calls the two-argument isAllowed for each installed package, passing
 * admin-approved names loaded from preferences, and adds every package that gets false to its
 * block list.
 */
package com.calrodor.FocalApp.AppBlocking;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The class has only static members, so it is used through its name and keeps no per-instance
 * state. Matching is exact, case-sensitive string equality on whole package names. An entry such
 * as com.android.launcher3 does not cover com.android.launcher3.debug or any other name that
 * merely starts with it, so a variant package must be listed in full.
 */
public class AppWhitelist {

    /**
     * These are the packages the device needs to stay usable: system UI, settings, launchers,
     * dialers and messaging, keyboards, connectivity, accessibility, device management and this
     * app's own package. The literal is copied into a HashSet, so each string is held once; a
     * repeated literal, such as the documents UI or camera entries, leaves a single member and
     * changes no answer. Because this app's own package is listed, blockAllExceptEssential never
     * puts the app itself on its block list. The reference is final, but the HashSet stays
     * mutable, so any runtime add or remove changes isAllowed for every caller in the process.
     */
    public static final Set<String> ESSENTIAL_APPS = new HashSet<>(Arrays.asList(
        // ── Core Android system ────────────────────────────────────────────
        "android",
        "com.android.systemui",
        "com.android.settings",
        "com.android.shell",
        "com.android.providers.settings",
        "com.android.providers.media",
        "com.android.providers.media.module",
        "com.android.providers.downloads",
        "com.android.providers.contacts",
        "com.android.providers.calendar",
        "com.android.providers.telephony",
        "com.android.server.telecom",
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",

        // ── Permissions / security ─────────────────────────────────────────
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        "com.android.companiondevicemanager",
        "com.android.managedprovisioning",

        // ── Hardware / connectivity ────────────────────────────────────────
        "com.android.nfc",
        "com.android.bluetooth",
        "com.android.bluetooth.map",
        "com.android.se",
        "com.android.location.fused",

        // ── Telephony / carrier ────────────────────────────────────────────
        "com.android.cellbroadcastreceiver",
        "com.android.cellbroadcastservice",
        "com.google.android.cellbroadcastreceiver",
        "com.samsung.android.cellbroadcastreceiver",
        "com.android.carrierconfig",
        "com.google.android.carriersetup",
        "com.android.stk",
        "com.android.simappdialog",

        // ── System internals / overlays ───────────────────────────────────
        "android.process.acore",
        "android.process.media",
        "com.android.defcontainer",
        "com.android.smoketest",
        "com.android.externalstorage",
        "com.android.documentsui",
        "com.android.sdksetup",
        "com.android.dialog",
        "com.android.popup",

        // ── Home / launcher (MUST never be blocked) ────────────────────────
        "com.android.launcher",
        "com.android.launcher2",
        "com.android.launcher3",
        "com.google.android.apps.nexuslauncher",
        "com.google.android.launcher",
        "com.sec.android.app.launcher",
        "com.samsung.android.app.appsedge",
        "com.samsung.android.app.cocktailbarservice",
        "com.microsoft.launcher",
        "com.teslacoilsw.launcher",          // Nova Launcher
        "com.action.launcher",
        "com.lawnchair.launcher",
        "org.zimmob.zimlx",
        "com.htc.launcher",
        "com.lge.launcher3",
        "com.motorola.launcher3",
        "com.oppo.launcher",
        "com.coloros.launcher",
        "com.realme.launcher",
        "com.asus.launcher",
        "com.mi.android.globallauncher",
        "com.miui.home",
        "com.oneplus.launcher",
        "net.oneplus.launcher",
        "com.huawei.android.launcher",
        "com.honor.launcher",
        "com.vivo.launcher",
        "com.zte.mifavor.launcher",
        "com.bbk.launcher2",
        "com.tcl.launcher",

        // ── Phone / messaging (must stay reachable) ────────────────────────
        "com.android.phone",
        "com.android.incallui",
        "com.android.mms",
        "com.android.messaging",
        "com.google.android.dialer",
        "com.google.android.apps.messaging",
        "com.samsung.android.dialer",
        "com.samsung.android.messaging",
        "com.htc.sense.mms",
        "com.lge.phone",
        "com.motorola.mms",
        "com.huawei.android.totemweather",
        "com.miui.phone",
        "com.miui.messaging",
        "com.oneplus.dialer",
        "com.oneplus.mms",

        // ── Keyboards / input methods (must NEVER be blocked) ─────────────
        "com.android.inputmethod.latin",
        "com.google.android.inputmethod.latin",
        "com.google.android.tts",
        "com.samsung.android.honeyboard",        // Samsung keyboard
        "com.swiftkey.swiftkeyapp",
        "com.touchtype.swiftkey",
        "com.google.android.inputmethod.korean",
        "com.nuance.swype.trial",
        "com.baidu.input",
        "com.iflytek.inputmethod",
        "com.miui.inputmethod",
        "com.huawei.inputmethod",

        // ── Google Play services / framework ──────────────────────────────
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.google.android.gsf.login",
        "com.google.android.syncadapters.contacts",
        "com.google.android.syncadapters.calendar",
        "com.google.android.backuptransport",
        "com.google.android.feedback",
        "com.google.android.onetimeinitializer",
        "com.google.android.partnersetup",
        "com.google.android.setupwizard",
        "com.google.android.webview",
        "com.android.webview",
        "com.google.android.googlequicksearchbox",
        "com.google.android.ext.services",
        "com.google.android.ext.shared",
        "com.google.android.configupdater",
        "com.google.android.gmscore",
        "com.google.android.overlay.gmsconfig",

        // ── Other Google system apps ──────────────────────────────────────
        "com.google.android.apps.turbo",
        "com.google.android.apps.wellbeing",
        "com.google.android.tag",

        // ── Accessibility ─────────────────────────────────────────────────
        "com.google.android.marvin.talkback",
        "com.samsung.accessibility",
        "com.android.accessibility.mediaprojection",
        "com.google.android.accessibility.soundamplifier",
        "com.google.android.apps.accessibility.magnification",
        "com.samsung.android.app.accessibilityscanner",

        // ── Core system surfaces ──────────────────────────────────────────
        "com.android.statementservice",
        "com.android.notificationshade",
        "com.android.systemui.plugin.globalactions",

        // ── Google Play ───────────────────────────────────────────────────
        "com.android.vending",
        "com.google.android.finsky",
        "com.google.android.instantapps",
        "com.google.android.instantapps.supervisor",
        "com.google.android.play.games",

        // ── Credentials / passkeys / biometrics ──────────────────────────
        "com.android.keychain",
        "com.android.keyguard",
        "com.google.android.apps.restore",           // Backup & restore
        "com.samsung.android.biometrics.app",
        "com.samsung.android.biometrics.seedvault",
        "com.android.credentialmanager",
        "com.android.safetycenter",
        "com.android.devicelockcontroller",

        // ── Wi-Fi ─────────────────────────────────────────────────────────
        "com.android.captiveportallogin",
        "com.android.networkstack.tethering",
        "com.android.networkstack",
        "com.google.android.connectivitymonitor",
        "com.android.wifi",
        "com.android.wifi.resources",
        "com.google.android.wifi.resources",
        "com.android.hotspot2.osulogin",
        "com.android.networkstack.permissionconfig",
        "com.android.imsserviceentitlement",

        // ── Media / content ───────────────────────────────────────────────
        "com.android.gallery3d",
        "com.google.android.apps.photos",
        "com.samsung.android.gallery3d",
        "com.miui.gallery",
        "com.android.music",
        "com.google.android.music",
        "com.android.soundrecorder",
        "com.android.dreams.basic",

        // ── Camera ────────────────────────────────────────────────────────
        "com.android.camera",
        "com.android.camera2",
        "com.google.android.GoogleCamera",
        "com.samsung.android.app.camera",
        "com.huawei.camera",
        "com.miui.camera",
        "com.oneplus.camera",
        "com.motorola.camera2",
        "com.lge.camera",
        "com.asus.camera",
        "com.htc.camera",
        "com.oppo.camera",
        "com.vivo.camera",

        // ── Clock / calendar / productivity ──────────────────────────────
        "com.android.alarmclock",
        "com.android.deskclock",
        "com.google.android.deskclock",
        "com.samsung.android.app.clockpackage",
        "com.google.android.calendar",
        "com.android.calendar",

        // ── File manager ──────────────────────────────────────────────────
        "com.android.documentsui",
        "com.google.android.apps.nbu.files",
        "com.samsung.android.app.myfiles",
        "com.miui.fileexplorer",
        "com.asus.filemanager",

        // ── Device admin / MDM / enterprise ──────────────────────────────
        "com.android.deviceadmin",
        "com.google.android.apps.enterprise.clouddpc",
        "com.samsung.android.knox.containeragent",
        "com.samsung.android.mdm",
        "com.samsung.android.app.omcagent",
        "com.samsung.android.sm.policy",              // Samsung device policy
        "com.samsung.android.deviceidservice",
        "com.samsung.android.securitylogagent",
        "com.samsung.android.providers.unified",

        // ── Samsung pre-installs ──────────────────────────────────────────
        "com.samsung.android.app.smartcapture",        // Screenshot/capture
        "com.samsung.android.aware.service",           // Context Awareness Service

        // ── MIUI / Xiaomi system ──────────────────────────────────────────
        "com.miui.securitycenter",
        "com.miui.daemon",
        "com.xiaomi.mipush.sdk.server",
        "com.miui.systemAdSolution",

        // ── FocalApp itself ───────────────────────────────────────────────
        "com.calrodor.FocalApp",
        "com.google.android.apps.maps",               // Maps
        "com.google.android.gm",                      // Gmail
        "com.google.android.GoogleCamera"             // Duplicate entry
    ));

    // ─────────────────────────────────────────────────────────────────────────
    // System and pre-installed apps that count as distractions
    // ─────────────────────────────────────────────────────────────────────────
    public static final Set<String> BLOCKED_SYSTEM_APPS = new HashSet<>(Arrays.asList(
        "com.google.android.youtube",
        "com.google.android.apps.youtube.kids",
        "com.google.android.apps.youtube.music",
        "com.google.android.apps.magazines",
        "com.google.android.apps.nbu.files",
        "com.google.android.apps.shopping.express",
        "com.google.android.apps.fitness",
        "com.fitbit.FitbitMobile",
        "com.google.android.calculator",
        "com.android.calculator2",
        "com.samsung.android.calculator",
        "com.samsung.android.app.social",
        "com.samsung.android.game.gametools",
        "com.samsung.android.game.gos",
        "com.amazon.mShop.android.shopping",
        "com.netflix.mediaclient",
        "com.spotify.music",
        "com.android.chrome",
        "com.google.android.youtube",
        "com.google.android.apps.youtube.music",
        "com.google.android.apps.magazines",
        "com.google.android.videos",
        "com.google.android.music",
        "com.google.android.apps.subscriptions.red",
        "com.google.android.apps.maps",
        "com.google.android.talk",
        "com.google.android.apps.tachyon",
        "com.google.android.gm",
        "com.google.android.keep",
        "com.google.android.apps.docs",
        "com.google.android.apps.sheets",
        "com.google.android.apps.slides",
        "com.google.android.apps.drive",
        "com.google.android.calculator",
        "com.google.android.calendar",
        "com.google.android.contacts",
        "com.google.android.apps.photos",
        "com.google.android.apps.nbu.files",
        "com.google.android.deskclock",
        "com.google.android.GoogleCamera",
        "com.google.android.apps.recorder",
        "com.google.android.apps.wallpaper",
        "com.google.android.apps.weather",
        "com.google.android.apps.fitness",
        "com.google.android.apps.maps",
        "com.google.android.apps.translate",
        "com.google.android.apps.tasks",
        "com.google.android.apps.podcasts",
        "com.google.android.apps.chromecast.app",
        "com.google.android.projection.gearhead",
        "com.google.android.play.games",
        "com.google.android.apps.classroom",
        "com.google.android.apps.safetyhub",
        "com.google.android.nearby",
        "com.google.android.apps.restore",
        "com.google.android.aicore",
        "com.google.android.apps.bard",
        "com.samsung.android.app.social",
        "com.samsung.android.app.spage",
        "com.samsung.android.bixby.agent",
        "com.samsung.android.bixby.wakeup",
        "com.samsung.android.app.tips",
        "com.samsung.android.game.gamehome",
        "com.samsung.android.game.gametools",
        "com.samsung.android.video",
        "com.samsung.android.app.music",
        "com.samsung.android.email.provider",
        "com.samsung.android.app.notes",
        "com.samsung.android.app.reminder",
        "com.samsung.android.app.calendar",
        "com.samsung.android.weather",
        "com.samsung.android.app.watchmanager",
        "com.samsung.android.health",
        "com.samsung.android.app.galaxyfinder",
        "com.samsung.android.mobileservice",
        "com.sec.android.app.sbrowser",
        "com.samsung.android.app.store",
        "com.miui.player",
        "com.miui.video",
        "com.miui.gallery",
        "com.miui.notes",
        "com.miui.weather2",
        "com.miui.calculator",
        "com.xiaomi.midrop",
        "com.miui.cleanmaster",
        "com.miui.yellowpage",
        "com.miui.browser",
        "com.miui.gaming",
        "com.oneplus.gallery",
        "com.oneplus.music",
        "com.oneplus.weather",
        "com.coloros.gallery3d",
        "com.coloros.music",
        "com.coloros.weather2",
        "com.realme.weather",
        "com.amazon.appmanager",
        "com.amazon.mShop.android.shopping",
        "com.facebook.appmanager",
        "com.facebook.services",
        "com.facebook.system",
        "com.netflix.mediaclient",
        "com.spotify.music",
        "com.microsoft.teams",
        "com.linkedin.android",
        "com.twitter.android"
    ));

    // ─────────────────────────────────────────────────────────────────────────
    // Apps that are never blocked: LMS, 2FA and password managers
    // ─────────────────────────────────────────────────────────────────────────
    public static final Set<String> EXEMPT_APPS = new HashSet<>(Arrays.asList(
        // ── LMS / educational ──
        "com.instructure.candroid",       // Canvas LMS (Canvas by Instructure)
        "com.instructure.teacher",        // Canvas Teacher companion
        "com.duosecurity.duomobile",      // Multi-factor authentication
        "com.google.android.apps.authenticator2",  // Google Authenticator
        "com.azure.authenticator",        // Microsoft Authenticator
        "com.authy.authy",               // Authy 2FA
        "com.okta.android.auth",         // Okta Verify
        "com.salesforce.authenticator",   // Salesforce Authenticator
        "com.lastpass.authenticator",     // LastPass Authenticator
        "com.verisign.mvip.main",        // Symantec VIP
        "com.rsa.securidapp",            // RSA SecurID
        "com.beemdevelopment.aegis",     // Aegis Authenticator
        "org.fedorahosted.freeotp",      // FreeOTP
        "org.liberty.android.freeotpplus",
        "com.twofasapp",                 // 2FAS Authenticator
        "org.shadowice.flocke.andotp",   // andOTP
        "com.yubico.yubioath",           // YubiKey Authenticator
        "me.jmh.authenticatorpro",       // Authenticator Pro
        "com.authenticator.authservice2",
        "com.x8bit.bitwarden",           // Bitwarden (password manager)
        "com.agilebits.onepassword",     // 1Password
        "com.lastpass.lpandroid",        // LastPass
        "com.dashlane",                  // Dashlane
        "com.golftripgenius.android.leaguegenius"
    ));

    /**
     * Returns true if the package should never be blocked.
     * Checks ESSENTIAL_APPS + EXEMPT_APPS.
     */
    public static boolean isAllowed(String packageName) {
        // Each check is a hash lookup, so its cost does not grow with list length. EXEMPT_APPS,
        // the authenticator, password-manager and course-platform packages, is the second check.
        // BLOCKED_SYSTEM_APPS is not consulted, so a package listed there and here is still
        // reported allowed. A null packageName gives false, since HashSet.contains(null) is false
        // when no null element was added, and neither literal holds one. Example:
        // com.android.settings is found in the first set and returns true; an unlisted game
        // package misses both sets and returns false.
        return ESSENTIAL_APPS.contains(packageName)
            || EXEMPT_APPS.contains(packageName);
    }

    /**
     * Extended check with admin overrides.
     * @param adminOverrides Set of package names that an admin has allowed; may be null.
     */
    public static boolean isAllowed(String packageName, Set<String> adminOverrides) {
        // The fixed lists are checked first, so an admin set can only add allowed packages and can
        // never remove one. For instance, com.android.phone stays allowed even with an empty
        // override set.
        if (isAllowed(packageName)) return true;
        // A null adminOverrides acts like an empty set, because the short-circuit && skips
        // contains. Example: com.example.game with overrides {com.example.game} gives true, and
        // the same package with null overrides gives false. How a null packageName is handled here
        // depends on the Set implementation the caller passes.
        return adminOverrides != null && adminOverrides.contains(packageName);
    }
}
