/*
 * Stand-in for jpam's native library (libjpam.so), which is not served: jpam's two native methods
 * on this machine's PAM (Debian's libpam0g-dev). The password is the answer to every prompt.
 */
#include <jni.h>
#include <security/pam_appl.h>
#include <stdlib.h>
#include <string.h>

static int answer(int n, const struct pam_message **msg, struct pam_response **resp, void *password)
{
	struct pam_response *r = calloc(n, sizeof(struct pam_response));
	if (r == NULL)
		return PAM_BUF_ERR;
	for (int i = 0; i < n; i++) {
		if (msg[i]->msg_style == PAM_PROMPT_ECHO_OFF || msg[i]->msg_style == PAM_PROMPT_ECHO_ON)
			r[i].resp = strdup((const char *) password);
	}
	*resp = r;
	return PAM_SUCCESS;
}

JNIEXPORT jboolean JNICALL Java_net_sf_jpam_Pam_isSharedLibraryWorking(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_net_sf_jpam_Pam_authenticate(JNIEnv *env, jobject self, jstring service,
		jstring user, jstring password, jboolean debug)
{
	const char *s = (*env)->GetStringUTFChars(env, service, NULL);
	const char *u = (*env)->GetStringUTFChars(env, user, NULL);
	const char *p = (*env)->GetStringUTFChars(env, password, NULL);
	struct pam_conv conv = { answer, (void *) p };
	pam_handle_t *pamh = NULL;
	int rc = pam_start(s, u, &conv, &pamh);
	if (rc == PAM_SUCCESS)
		rc = pam_authenticate(pamh, 0);
	if (rc == PAM_SUCCESS)
		rc = pam_acct_mgmt(pamh, 0);
	pam_end(pamh, rc);
	(*env)->ReleaseStringUTFChars(env, service, s);
	(*env)->ReleaseStringUTFChars(env, user, u);
	(*env)->ReleaseStringUTFChars(env, password, p);
	return rc;
}
