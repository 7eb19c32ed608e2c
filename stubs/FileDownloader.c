/*
 * Stand-in for libFileDownloader, the native BitTorrent/magnet download engine, which can't be had.
 * It is no downloader: it keeps a table of tasks (a magnet link, or the path of a torrent file that
 * exists) and a worker thread moves each running one a fixed step per tick, so a whole download
 * takes about a second. It reports to P2pDownloadServer.onP2PEngineEvent as the engine does:
 * (1, 1, 0, url) on start, (1, 0, 100, url) at the end, (1, <0, 0, url) for a url it can't take and
 * (5, <0, 0, url) for a start while the engine is not created. Only the natives that
 * P2pDownloadServer calls are here.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MSG_DOWNLOAD_STATUS 1
#define MSG_ENGINE_STATUS 5
#define ERR_NOT_CREATED -1
#define ERR_BAD_URL -2
#define ERR_SAVE_DIR -3
#define ERR_UNKNOWN_TASK -4
#define ERR_FULL -5

#define MAX_TASKS 64
#define MAX_PROPS 64
#define TICK_US 100000
#define STEP 10.0f
/* nominal size of a task: the rates are the bytes a step moves per second */
#define TASK_BYTES (4 * 1024 * 1024)
#define DOWNLOAD_RATE ((int) (TASK_BYTES * STEP / 100 * (1000000 / TICK_US)))
#define UPLOAD_RATE (DOWNLOAD_RATE / 4)

enum state { RUNNING, PAUSED, SEEDING };

struct task {
	char url[1024];
	enum state state;
	float progress;
};

struct prop {
	char name[128];
	char val[256];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct task tasks[MAX_TASKS];
static int task_count;
static struct prop props[MAX_PROPS];
static int prop_count;
static char last_error[256];

static JavaVM *vm;
static jobject server;
static jmethodID on_event;
static pthread_t worker;
static volatile int created;

static void set_error(const char *fmt, const char *arg) {
	snprintf(last_error, sizeof last_error, fmt, arg);
}

static void report(JNIEnv *env, jobject obj, jmethodID method, int msg, int ext1, float ext2, const char *url) {
	jstring jurl = (*env)->NewStringUTF(env, url);
	(*env)->CallVoidMethod(env, obj, method, msg, ext1, ext2, jurl);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, jurl);
}

/* Taken from the server object, not by FindClass: a native thread sees another class loader. */
static jmethodID event_method(JNIEnv *env, jobject obj) {
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onP2PEngineEvent",
			"(IIFLjava/lang/String;)V");
}

static struct task *find(const char *url) {
	for (int i = 0; i < task_count; i++) {
		if (strcmp(tasks[i].url, url) == 0) {
			return &tasks[i];
		}
	}
	return NULL;
}

static void *work(void *arg) {
	JNIEnv *env;
	(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
	while (created) {
		usleep(TICK_US);
		char done[MAX_TASKS][1024];
		int n = 0;
		pthread_mutex_lock(&lock);
		for (int i = 0; i < task_count; i++) {
			if (tasks[i].state == RUNNING && (tasks[i].progress += STEP) >= 100) {
				tasks[i].progress = 100;
				tasks[i].state = SEEDING;
				strcpy(done[n++], tasks[i].url);
			}
		}
		pthread_mutex_unlock(&lock);
		for (int i = 0; i < n; i++) {
			report(env, server, on_event, MSG_DOWNLOAD_STATUS, 0, 100, done[i]);
		}
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* Makes dir and its parents. */
static int make_dirs(char *dir) {
	for (char *p = dir + 1; *p; p++) {
		if (*p == '/') {
			*p = 0;
			int r = mkdir(dir, 0755);
			*p = '/';
			if (r != 0 && errno != EEXIST) {
				return -1;
			}
		}
	}
	return mkdir(dir, 0755) != 0 && errno != EEXIST ? -1 : 0;
}

/* Runs f on the task for url under the lock; an unknown url gives ERR_UNKNOWN_TASK. */
static int with_task(JNIEnv *env, jstring jurl, void (*f)(struct task *)) {
	const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
	pthread_mutex_lock(&lock);
	struct task *t = find(url);
	if (t) {
		f(t);
	} else {
		set_error("unknown task: %s", url);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jurl, url);
	return t ? 0 : ERR_UNKNOWN_TASK;
}

static void pause_task(struct task *t) {
	t->state = PAUSED;
}

static void resume_task(struct task *t) {
	t->state = t->progress >= 100 ? SEEDING : RUNNING;
}

static void stop_task(struct task *t) {
	*t = tasks[--task_count];
}

static void release(JNIEnv *env) {
	if (created) {
		created = 0;
		pthread_join(worker, NULL);
		(*env)->DeleteGlobalRef(env, server);
		server = NULL;
	}
	pthread_mutex_lock(&lock);
	task_count = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_Create(JNIEnv *env, jobject thiz) {
	release(env);
	(*env)->GetJavaVM(env, &vm);
	server = (*env)->NewGlobalRef(env, thiz);
	on_event = event_method(env, thiz);
	created = 1;
	pthread_create(&worker, NULL, work, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_Start(JNIEnv *env, jobject thiz,
		jstring jurl, jstring jdir) {
	const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
	char dir[1024] = "";
	if (jdir) {
		const char *d = (*env)->GetStringUTFChars(env, jdir, NULL);
		snprintf(dir, sizeof dir, "%s", d);
		(*env)->ReleaseStringUTFChars(env, jdir, d);
	}
	struct stat st;
	int msg = MSG_DOWNLOAD_STATUS, result = 0;
	pthread_mutex_lock(&lock);
	if (!created) {
		msg = MSG_ENGINE_STATUS;
		result = ERR_NOT_CREATED;
		set_error("engine not created: %s", url);
	} else if (strncmp(url, "magnet:", 7) != 0 && (stat(url, &st) != 0 || !S_ISREG(st.st_mode))) {
		result = ERR_BAD_URL;
		set_error("no magnet link or torrent file: %s", url);
	} else if (!*dir || make_dirs(dir) != 0) {
		result = ERR_SAVE_DIR;
		set_error("can't create save folder: %s", dir);
	} else {
		struct task *t = find(url);
		if (!t && task_count < MAX_TASKS) {
			t = &tasks[task_count++];
			snprintf(t->url, sizeof t->url, "%s", url);
		}
		if (t) {
			t->state = RUNNING;
			t->progress = 0;
		} else {
			result = ERR_FULL;
			set_error("too many tasks: %s", url);
		}
	}
	pthread_mutex_unlock(&lock);
	report(env, thiz, event_method(env, thiz), msg, result == 0 ? 1 : result, 0, url);
	(*env)->ReleaseStringUTFChars(env, jurl, url);
	return result;
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_Pause(JNIEnv *env, jobject thiz,
		jstring url) {
	return with_task(env, url, pause_task);
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_Resume(JNIEnv *env, jobject thiz,
		jstring url) {
	return with_task(env, url, resume_task);
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_Stop(JNIEnv *env, jobject thiz,
		jstring url) {
	return with_task(env, url, stop_task);
}

static jint all(void (*f)(struct task *)) {
	pthread_mutex_lock(&lock);
	for (int i = task_count - 1; i >= 0; i--) {
		f(&tasks[i]);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_PauseAll(JNIEnv *env, jobject thiz) {
	return all(pause_task);
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_ResumeAll(JNIEnv *env, jobject thiz) {
	return all(resume_task);
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_StopAll(JNIEnv *env, jobject thiz) {
	return all(stop_task);
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_Release(JNIEnv *env, jobject thiz) {
	release(env);
	return 0;
}

/* Keeps the value, as text, under its name. */
static jint set_prop(JNIEnv *env, jstring jname, const char *val) {
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	pthread_mutex_lock(&lock);
	int i = 0;
	while (i < prop_count && strcmp(props[i].name, name) != 0) {
		i++;
	}
	int result = 0;
	if (i < MAX_PROPS) {
		snprintf(props[i].name, sizeof props[i].name, "%s", name);
		snprintf(props[i].val, sizeof props[i].val, "%s", val);
		if (i == prop_count) {
			prop_count++;
		}
	} else {
		result = ERR_FULL;
		set_error("too many properties: %s", name);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return result;
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_SetStringProp(JNIEnv *env, jobject thiz,
		jstring name, jstring jval) {
	const char *val = jval ? (*env)->GetStringUTFChars(env, jval, NULL) : "";
	jint result = set_prop(env, name, val);
	if (jval) {
		(*env)->ReleaseStringUTFChars(env, jval, val);
	}
	return result;
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_SetIntProp(JNIEnv *env, jobject thiz,
		jstring name, jint val) {
	char text[32];
	snprintf(text, sizeof text, "%d", val);
	return set_prop(env, name, text);
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_SetDoubleProp(JNIEnv *env, jobject thiz,
		jstring name, jdouble val) {
	char text[32];
	snprintf(text, sizeof text, "%.17g", val);
	return set_prop(env, name, text);
}

/* What of the task for url: 0 progress, 1 download rate, 2 upload rate. */
static float figure(JNIEnv *env, jstring jurl, int what) {
	const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
	pthread_mutex_lock(&lock);
	struct task *t = find(url);
	float result = what == 0 ? -1 : 0;
	if (t) {
		result = what == 0 ? t->progress
				: what == 1 ? (t->state == RUNNING ? DOWNLOAD_RATE : 0)
				: (t->state == SEEDING ? UPLOAD_RATE : 0);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jurl, url);
	return result;
}

JNIEXPORT jfloat JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_GetProgress(JNIEnv *env, jobject thiz,
		jstring url) {
	return figure(env, url, 0);
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_GetDownloadRate(JNIEnv *env,
		jobject thiz, jstring url) {
	return (jint) figure(env, url, 1);
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_GetUploadRate(JNIEnv *env, jobject thiz,
		jstring url) {
	return (jint) figure(env, url, 2);
}

JNIEXPORT jint JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_GetTorrentCount(JNIEnv *env,
		jobject thiz) {
	pthread_mutex_lock(&lock);
	int n = task_count;
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT jstring JNICALL Java_com_alvilin_backend_downloader_P2pDownloadServer_GetError(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	jstring error = (*env)->NewStringUTF(env, last_error);
	pthread_mutex_unlock(&lock);
	return error;
}
