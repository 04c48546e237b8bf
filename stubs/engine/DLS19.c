// Stand-in for the game's native engine (DLS19): implements every native method of
// com.lannotro.ftt.FTTJNI. Each call logs one line "Name(args)" to stdout, or appends it to the file
// named by the Java system property dls.engine.log; the few queries the Java side needs get plain
// answers, and appResumed / setIsAmazon call back into Java as the engine would.
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define F(ret, name, ...) JNIEXPORT ret JNICALL Java_com_lannotro_ftt_FTTJNI_##name(JNIEnv *e, jclass c, ##__VA_ARGS__)
#define L(t, ...) lg(e, __func__ + sizeof("Java_com_lannotro_ftt_FTTJNI_") - 1, t, ##__VA_ARGS__)
#define V(name) F(void, name) { L(""); }

static int sid, google, facebook;
static jlong installTime;
static char campaign[512], tracker[512], package[256];

static jlong now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_REALTIME, &t);
	return (jlong)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static void copy(JNIEnv *e, jstring s, char *out, size_t n)
{
	const char *u = !(*e)->ExceptionCheck(e) && s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
	snprintf(out, n, "%s", u ? u : "");
	if (u)
		(*e)->ReleaseStringUTFChars(e, s, u);
}

static int prop(JNIEnv *e, const char *k, char *out, size_t n)
{
	jclass c = (*e)->FindClass(e, "java/lang/System");
	jmethodID m = (*e)->GetStaticMethodID(e, c, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*e)->CallStaticObjectMethod(e, c, m, (*e)->NewStringUTF(e, k));
	copy(e, v, out, n);
	return v != NULL;
}

static int isTrue(JNIEnv *e, const char *k)
{
	char b[8];
	return prop(e, k, b, sizeof b) && !strcmp(b, "true");
}

static void str(JNIEnv *e, jstring s, FILE *m)
{
	if ((*e)->ExceptionCheck(e) || !s)
	{
		fputs("null", m);
		return;
	}
	const char *u = (*e)->GetStringUTFChars(e, s, NULL);
	fputs(u, m);
	(*e)->ReleaseStringUTFChars(e, s, u);
}

// t holds one letter per argument: i int, b boolean, f float, s String, o object (class name)
static void lg(JNIEnv *e, const char *name, const char *t, ...)
{
	char *buf, path[1024];
	size_t len;
	FILE *m = open_memstream(&buf, &len), *f;
	va_list a;
	va_start(a, t);
	fprintf(m, "%s(", name);
	for (const char *p = t; *p; p++)
	{
		if (p != t)
			fputs(", ", m);
		if (*p == 'i')
			fprintf(m, "%d", va_arg(a, int));
		else if (*p == 'b')
			fputs(va_arg(a, int) ? "true" : "false", m);
		else if (*p == 'f')
			fprintf(m, "%g", va_arg(a, double));
		else if (*p == 's')
			str(e, va_arg(a, jstring), m);
		else
		{
			jobject o = va_arg(a, jobject);
			jclass k = (*e)->FindClass(e, "java/lang/Class");
			str(e, o ? (*e)->CallObjectMethod(e, (*e)->GetObjectClass(e, o), (*e)->GetMethodID(e, k, "getName", "()Ljava/lang/String;")) : NULL, m);
		}
	}
	va_end(a);
	fputs(")\n", m);
	fclose(m);
	f = prop(e, "dls.engine.log", path, sizeof path) ? fopen(path, "a") : NULL;
	fputs(buf, f ? f : stdout);
	if (f)
		fclose(f);
	else
		fflush(stdout);
	free(buf);
}

static void callStatic(JNIEnv *e, const char *cls, const char *name, const char *sig, ...)
{
	jclass k = (*e)->FindClass(e, cls);
	va_list a;
	va_start(a, sig);
	(*e)->CallStaticVoidMethodV(e, k, (*e)->GetStaticMethodID(e, k, name, sig), a);
	va_end(a);
}

F(void, getJNIEnv, jobject ctx)
{
	L("o", ctx);
	jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, ctx), "getPackageName", "()Ljava/lang/String;");
	copy(e, (*e)->CallObjectMethod(e, ctx, m), package, sizeof package);
}
F(void, getAssetManager, jobject am) { L("o", am); }
F(void, onCreate)
{
	L("");
	if (!installTime)
		installTime = now();
}
V(onStart)
F(jstring, GetSessionID)
{
	char b[16];
	L("");
	snprintf(b, sizeof b, "%d", sid);
	return (*e)->NewStringUTF(e, b);
}
F(jint, SetSessionID)
{
	static int n;
	L("");
	return sid = (int)((now() + ++n) & 0x7fffffff);
}
F(jboolean, getAreConnectedToGoogle) { L(""); return google; }
F(jboolean, getAreConnectedToFacebook) { L(""); return facebook; }
V(step)
F(void, SetScreen, jint w, jint h) { L("ii", w, h); }
F(void, SetScreenSize, jfloat s) { L("f", s); }
F(void, AddTouch, jfloat x, jfloat y, jint a, jint p) { L("ffii", x, y, a, p); }
V(AddRepeatAndTimeNotifications)
F(void, worldOriUpdated, jfloat ax, jfloat ay, jfloat az, jfloat bx, jfloat by, jfloat bz, jfloat cx, jfloat cy, jfloat cz)
{
	L("fffffffff", ax, ay, az, bx, by, bz, cx, cy, cz);
}
V(appBecomeActive)
V(appResignActive)
V(appPaused)
F(void, appResumed)
{
	L("");
	callStatic(e, "com/lannotro/ftt/FTTBootManager", "SetBootNumber", "(I)V", 0);
}
V(appDestroyed)
V(setupCallbacks)
// A metric is 0 unless the property dls.analytics.<metric> gives it (-1: unavailable).
static jdouble metric(JNIEnv *e, const char *k)
{
	char b[32];
	return prop(e, k, b, sizeof b) ? atof(b) : 0;
}
F(jdouble, AnalyticsUserIDCB) { L(""); return metric(e, "dls.analytics.user_id"); }
F(jdouble, AnalyticsUserTypeCB) { L(""); return metric(e, "dls.analytics.user_type"); }
F(jdouble, AnalyticsUserProgressCB) { L(""); return metric(e, "dls.analytics.user_progress"); }
F(jdouble, AnalyticsUserGroupCB) { L(""); return metric(e, "dls.analytics.user_group"); }
F(jboolean, AnalyticsKinesisEnabled) { L(""); return JNI_TRUE; }
F(void, googleNeedsStoragePermission, jint r) { L("i", r); }
F(void, areConnectedToFacebook, jstring id)
{
	L("s", id);
	facebook = id && (*e)->GetStringLength(e, id) > 0;
}
F(void, failedToConnectToFacebook, jstring err, jint code)
{
	L("si", err, code);
	facebook = 0;
}
F(void, getFriendsComplete, jint n) { L("i", n); }
V(facebookPostSucceeded)
F(void, haveReceivedFacebookFriendScores, jint s) { L("i", s); }
F(void, NotificationCB, jstring s) { L("s", s); }
F(void, cacheRewardedVideoFailed, jint r) { L("i", r); }
F(void, setExternalFilesDir, jstring p) { L("s", p); }
F(jboolean, LoadProfile) { L(""); return JNI_TRUE; }
F(jlong, GetServerTimeMillseconds) { L(""); return now(); }
F(jboolean, HaveServerTimeForMatch) { L(""); return JNI_TRUE; }
V(DeleteCloud)
V(AdjustVerificationFailed)
V(AdjustVerificationSucceeded)
F(void, setExpansionRequired, jboolean a) { L("b", a); }
F(void, setExpansionProgress, jint p) { L("i", p); }
F(void, setExpansionPath, jstring p) { L("s", p); }
F(void, NativeDialogButton, jint b) { L("i", b); }
V(backButtonPressed)
V(ShowDownloadMessageBox)
F(void, setIsAmazon)
{
	L("");
	if (isTrue(e, "dls.amazon"))
		callStatic(e, "com/lannotro/ftt/FTTMainActivity", "SetIsAmazon", "()V");
}
F(jstring, GetPackageName) { L(""); return (*e)->NewStringUTF(e, package); }
F(jint, GetUserID) { L(""); return 0; }
F(void, rewardUser, jint coins, jint zone, jboolean ok, jstring name) { L("iibs", coins, zone, ok, name); }
F(jint, getEnergySeconds) { L(""); return 0; }
F(jstring, GetInstallSourceCampaign) { L(""); return (*e)->NewStringUTF(e, campaign); }
F(jstring, GetInstallSourceTracker) { L(""); return (*e)->NewStringUTF(e, tracker); }
F(jlong, GetInstallTimestamp) { L(""); return installTime; }
F(void, InstallSourceCB, jstring cmp, jstring trk)
{
	L("ss", cmp, trk);
	copy(e, cmp, campaign, sizeof campaign);
	copy(e, trk, tracker, sizeof tracker);
}
F(void, NotificationAppLaunchedCB, jstring k, jstring a, jstring p) { L("sss", k, a, p); }
F(void, areConnectedToGoogle, jboolean b)
{
	L("b", b);
	google = b;
}
F(void, haveLoadedGoogleSavedGame, jboolean b, jstring d) { L("bs", b, d); }
F(jboolean, initializeVulkanEarly) { L(""); return isTrue(e, "dls.vulkan"); }
V(SafeModeResetProfile)
V(SafeModeResetCustomData)
V(SafeModeSetInSafeMode)
V(SafeModeSetNotInSafeMode)
V(SafeModeExitSafeMode)
F(void, onVulkanSurfaceAcquired, jobject s) { L("o", s); }
V(onVulkanSurfaceLost)
F(void, setDeviceModel, jstring m) { L("s", m); }
