/*
 * STAND-IN: the native OFD engine library (libkgofd.so) behind the `native` methods of
 * com.almetix.ireader.core.KgOfd*. It renders nothing and parses no page content: it opens an existing
 * OFD file (a zip) and counts its pages from the central directory's `Pages/Page_N/` entry names;
 * every page is A4 (210 x 297 mm, as it reads no page box); pixmaps are blank white; annotations and
 * seals are records kept in memory per page, a seal with the signature that the library's signing callbacks
 * made; save and save as write the file's original bytes.
 * Only the natives that the program reaches are here. Handles are pointers; 0 means none.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PAGE_W 210.0f
#define PAGE_H 297.0f
#define SEAL_SIZE 40.0f
#define TYPE_WATERMARK 4 /* KgOfdAnnotSubType.WATERMARK */

typedef struct doc doc;
typedef struct page page;

typedef struct annot {
	page *pg;
	int type;
	float rect[4]; /* x1, y1, x2, y2 in mm */
	char *creator, *date, *contents, *remark;
	long hide, readonly, print, visible;
	jbyte *pic;
	int picLen, picW, picH;
	struct annot *prev, *next;
} annot;

typedef struct seal {
	doc *d;
	float rect[4];
	jbyte *data; /* the signature IAppPDFView.ofdSignature made */
	int len;
	struct seal *next;
} seal;

struct page {
	doc *d;
	int number; /* 1-based */
	annot *annots;
	seal *seals;
};

struct doc {
	char *path;
	unsigned char *bytes;
	long size;
	int pageCount;
	page *pages;
	annot *deleted; /* kept until close, so a stale handle still points at memory */
};

typedef struct {
	int w, h;
	unsigned char *px;
} pixmap;

#define H(p) ((jlong) (intptr_t) (p))
#define P(t, h) ((t *) (intptr_t) (h))

static unsigned rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned long rd32(const unsigned char *p) { return rd16(p) | (unsigned long) rd16(p + 2) << 16; }

/* Counts the distinct N of the entry names holding "Pages/Page_N/"; -1 when it is not a zip. */
static int countPages(const unsigned char *b, long size)
{
	long e = size - 22, lim = size - 22 - 65535;
	while (e >= 0 && e >= lim && rd32(b + e) != 0x06054b50) e--;
	if (e < 0 || e < lim) return -1;
	unsigned entries = rd16(b + e + 10);
	unsigned long off = rd32(b + e + 16);
	int *seen = calloc(entries + 1, sizeof(int)), n = 0;
	for (unsigned i = 0; i < entries && off + 46 <= (unsigned long) size && rd32(b + off) == 0x02014b50; i++) {
		unsigned nameLen = rd16(b + off + 28);
		if (off + 46 + nameLen > (unsigned long) size) break;
		char name[1024];
		unsigned len = nameLen < sizeof name ? nameLen : sizeof name - 1;
		memcpy(name, b + off + 46, len);
		name[len] = 0;
		char *p = strstr(name, "Pages/Page_");
		if (p && (p == name || p[-1] == '/')) {
			char *end;
			long num = strtol(p + 11, &end, 10);
			if (end != p + 11 && *end == '/') {
				int k = 0;
				while (k < n && seen[k] != num) k++;
				if (k == n) seen[n++] = (int) num;
			}
		}
		off += 46 + nameLen + rd16(b + off + 30) + rd16(b + off + 32);
	}
	free(seen);
	return n;
}

static int writeFile(const char *path, const doc *d)
{
	FILE *f = fopen(path, "wb");
	if (!f) return -1;
	long w = fwrite(d->bytes, 1, d->size, f);
	return fclose(f) == 0 && w == d->size ? 0 : -1;
}

static int inRect(const float *r, float x, float y)
{
	return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
}

static char *dupJString(JNIEnv *env, jstring s)
{
	if (!s) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jstring newJString(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s ? s : "");
}

static jbyteArray newJBytes(JNIEnv *env, const void *p, jsize len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) p);
	return a;
}

static void freeAnnot(annot *a)
{
	free(a->creator); free(a->date); free(a->contents); free(a->remark); free(a->pic);
	free(a);
}

/* ---- KgOfdDocument ---- */

#define DOC(n) Java_com_almetix_ireader_core_KgOfdDocument_##n

JNIEXPORT jlong JNICALL DOC(openFile)(JNIEnv *env, jobject o, jstring fileName, jstring pwd)
{
	if (!fileName) return 0;
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	FILE *f = fopen(path, "rb");
	doc *d = NULL;
	if (f) {
		fseek(f, 0, SEEK_END);
		long size = ftell(f);
		fseek(f, 0, SEEK_SET);
		unsigned char *b = malloc(size > 0 ? size : 1);
		int pages = fread(b, 1, size, f) == (size_t) size ? countPages(b, size) : -1;
		fclose(f);
		if (pages >= 0) {
			d = calloc(1, sizeof *d);
			d->path = strdup(path);
			d->bytes = b;
			d->size = size;
			d->pageCount = pages;
			d->pages = calloc(pages + 1, sizeof(page));
			for (int i = 0; i < pages; i++) {
				d->pages[i].d = d;
				d->pages[i].number = i + 1;
			}
		} else {
			free(b);
		}
	}
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	return H(d);
}

JNIEXPORT jlong JNICALL DOC(close)(JNIEnv *env, jobject o, jlong h)
{
	doc *d = P(doc, h);
	if (!d) return -1;
	for (int i = 0; i < d->pageCount; i++) {
		for (annot *a = d->pages[i].annots, *n; a; a = n) { n = a->next; freeAnnot(a); }
		for (seal *s = d->pages[i].seals, *n; s; s = n) { n = s->next; free(s->data); free(s); }
	}
	for (annot *a = d->deleted, *n; a; a = n) { n = a->next; freeAnnot(a); }
	free(d->pages); free(d->bytes); free(d->path); free(d);
	return 0;
}

JNIEXPORT jint JNICALL DOC(getPageCount)(JNIEnv *env, jobject o, jlong h)
{
	return h ? P(doc, h)->pageCount : 0;
}

JNIEXPORT jfloatArray JNICALL DOC(getPageRect)(JNIEnv *env, jobject o, jlong h, jint pageIdx)
{
	if (!h || pageIdx < 1 || pageIdx > P(doc, h)->pageCount) return NULL;
	jfloat r[4] = {0, 0, PAGE_W, PAGE_H}; /* x, y, width, height */
	jfloatArray a = (*env)->NewFloatArray(env, 4);
	(*env)->SetFloatArrayRegion(env, a, 0, 4, r);
	return a;
}

JNIEXPORT jlong JNICALL DOC(setShowParam)(JNIEnv *env, jobject o, jlong h, jfloat x, jfloat y)
{
	return h ? 0 : -1;
}

/* showPageByRect(long pageHandle, int[] rect, float dpi): a white pixmap of the rect's size. */
JNIEXPORT jlong JNICALL DOC(showPageByRect__J_3IF)(JNIEnv *env, jobject o, jlong pg, jintArray rect, jfloat dpi)
{
	if (!pg || !rect) return 0;
	jint r[4];
	(*env)->GetIntArrayRegion(env, rect, 0, 4, r);
	pixmap *p = calloc(1, sizeof *p);
	if (r[2] > r[0] && r[3] > r[1]) {
		p->w = r[2] - r[0];
		p->h = r[3] - r[1];
		/* 4 bytes a pixel: all 0xFF is white both as ARGB_8888 and as ARGB_4444 */
		p->px = malloc((size_t) p->w * p->h * 4);
		memset(p->px, 0xFF, (size_t) p->w * p->h * 4);
	}
	return H(p);
}

JNIEXPORT jlong JNICALL DOC(saveFile)(JNIEnv *env, jobject o, jlong h)
{
	return h ? writeFile(P(doc, h)->path, P(doc, h)) : -1;
}

JNIEXPORT jlong JNICALL DOC(saveAsFile)(JNIEnv *env, jobject o, jlong h, jstring fileName)
{
	if (!h || !fileName) return -1;
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	int r = writeFile(path, P(doc, h));
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	return r;
}

JNIEXPORT jlong JNICALL DOC(getOutline)(JNIEnv *env, jobject o, jlong h)
{
	return 0; /* the stand-in reads no outline */
}

static annot *newAnnot(page *pg, int type)
{
	annot *a = calloc(1, sizeof *a);
	a->pg = pg;
	a->type = type;
	a->print = a->visible = -1;
	annot **t = &pg->annots;
	while (*t) { a->prev = *t; t = &(*t)->next; }
	*t = a;
	return a;
}

/*
 * The program (KgOfdDocument.insertImage) passes the page's handle in WatermarkType and the annotation
 * title in ShowText: the picture becomes an annotation on that page with ShowText as its creator.
 * Returns the annotation's handle.
 */
JNIEXPORT jlong JNICALL DOC(addPictureWatermark)(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint size,
		jint x, jint y, jint w, jint hgt, jfloat alpha, jfloat scale, jfloat fillet, jlong type, jstring text)
{
	page *pg = P(page, type);
	if (!h || !pg || pg->d != P(doc, h) || !data) return 0;
	annot *a = newAnnot(pg, TYPE_WATERMARK);
	float r[4] = {x, y, x + w, y + hgt};
	memcpy(a->rect, r, sizeof r);
	a->picLen = (*env)->GetArrayLength(env, data);
	a->pic = malloc(a->picLen + 1);
	(*env)->GetByteArrayRegion(env, data, 0, a->picLen, a->pic);
	a->creator = dupJString(env, text);
	return H(a);
}

/*
 * A seal goes on the page, SEAL_SIZE mm square at the page's origin. As the engine does, the sign calls the
 * library's static methods in IAppPDFView: ofdGetSignMethod (the method goes into the signature's description,
 * which the stand-in does not write), then ofdSignature(seal data, the signature's path in the package, the
 * document's digest, no picture, the time). The seal keeps the signature it returns; without one the sign fails.
 * The digest is SHA-256 of the file's bytes.
 */
JNIEXPORT jlong JNICALL DOC(simpleSign)(JNIEnv *env, jobject o, jlong h, jbyteArray sandE, jint sLen, jint eLen, jint pageIdx)
{
	doc *d = P(doc, h);
	if (!d || !sandE || pageIdx < 1 || pageIdx > d->pageCount) return -1;
	jclass lib = (*env)->FindClass(env, "com/almetix/iapppdf/ui/viewer/IAppPDFView");
	(*env)->CallStaticObjectMethod(env, lib, (*env)->GetStaticMethodID(env, lib, "ofdGetSignMethod", "()[B"));
	jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
	jobject sha = (*env)->CallStaticObjectMethod(env, md, (*env)->GetStaticMethodID(env, md, "getInstance",
			"(Ljava/lang/String;)Ljava/security/MessageDigest;"), (*env)->NewStringUTF(env, "SHA-256"));
	jobject digest = (*env)->CallObjectMethod(env, sha, (*env)->GetMethodID(env, md, "digest", "([B)[B"),
			newJBytes(env, d->bytes, d->size));
	int n = 0;
	for (int i = 0; i < d->pageCount; i++)
		for (seal *t = d->pages[i].seals; t; t = t->next) n++;
	char path[64], when[16];
	snprintf(path, sizeof path, "/Doc_0/Signs/Sign_%d/Signature.xml", n);
	time_t now = time(NULL);
	strftime(when, sizeof when, "%Y%m%d%H%M%SZ", gmtime(&now));
	jbyteArray sig = (*env)->CallStaticObjectMethod(env, lib, (*env)->GetStaticMethodID(env, lib, "ofdSignature",
			"([B[B[B[B[B)[B"), sandE, newJBytes(env, path, strlen(path)), digest, (*env)->NewByteArray(env, 0),
			newJBytes(env, when, strlen(when)));
	if (!sig) return -1;
	seal *s = calloc(1, sizeof *s);
	s->d = d;
	s->rect[2] = s->rect[3] = SEAL_SIZE;
	s->len = (*env)->GetArrayLength(env, sig);
	s->data = malloc(s->len + 1);
	(*env)->GetByteArrayRegion(env, sig, 0, s->len, s->data);
	s->next = d->pages[pageIdx - 1].seals;
	d->pages[pageIdx - 1].seals = s;
	return 0;
}

JNIEXPORT jlong JNICALL DOC(queryPageSignature)(JNIEnv *env, jobject o, jlong h, jint pageIdx, jint x, jint y)
{
	doc *d = P(doc, h);
	if (!d || pageIdx < 1 || pageIdx > d->pageCount) return 0;
	for (seal *s = d->pages[pageIdx - 1].seals; s; s = s->next)
		if (inRect(s->rect, x, y)) return H(s);
	return 0;
}

/* ---- KgOfdSignature ---- */

/* 0 when the seal is one this document holds. */
JNIEXPORT jlong JNICALL Java_com_almetix_ireader_core_KgOfdSignature_verify(JNIEnv *env, jobject o, jlong h, jlong sig, jint flags)
{
	return h && sig && P(seal, sig)->d == P(doc, h) && P(seal, sig)->len > 0 ? 0 : -1;
}

/* ---- KgOfdPixmap ---- */

#define PIX(n) Java_com_almetix_ireader_core_KgOfdPixmap_##n

JNIEXPORT jlong JNICALL PIX(getWidth)(JNIEnv *env, jobject o, jlong h) { return h ? P(pixmap, h)->w : 0; }
JNIEXPORT jlong JNICALL PIX(getHeight)(JNIEnv *env, jobject o, jlong h) { return h ? P(pixmap, h)->h : 0; }

JNIEXPORT jobject JNICALL PIX(getSamples)(JNIEnv *env, jobject o, jlong h)
{
	static unsigned char none;
	pixmap *p = P(pixmap, h);
	if (!p || !p->px) return (*env)->NewDirectByteBuffer(env, &none, 0);
	return (*env)->NewDirectByteBuffer(env, p->px, (jlong) p->w * p->h * 4);
}

JNIEXPORT jlong JNICALL PIX(releasePixmap)(JNIEnv *env, jobject o, jlong d, jlong h)
{
	if (!h) return -1;
	free(P(pixmap, h)->px);
	free(P(pixmap, h));
	return 0;
}

/* ---- KgOfdPage ---- */

#define PG(n) Java_com_almetix_ireader_core_KgOfdPage_##n

/* Pages live in the document; a page handle stays valid until the document closes. */
JNIEXPORT jlong JNICALL PG(loadPage)(JNIEnv *env, jobject o, jlong h, jint pageIdx)
{
	doc *d = P(doc, h);
	if (!d || pageIdx < 1 || pageIdx > d->pageCount) return 0;
	return H(&d->pages[pageIdx - 1]);
}

JNIEXPORT jlong JNICALL PG(releasePage)(JNIEnv *env, jobject o, jlong pg)
{
	return pg ? 0 : -1;
}

JNIEXPORT jlong JNICALL PG(createAnnot)(JNIEnv *env, jobject o, jlong pg, jint type)
{
	return pg ? H(newAnnot(P(page, pg), type)) : 0;
}

/* The last-added annotation holding the point, as the one drawn on top. */
JNIEXPORT jlong JNICALL PG(queryPageAnnot)(JNIEnv *env, jobject o, jlong pg, jint x, jint y)
{
	annot *hit = NULL;
	for (annot *a = pg ? P(page, pg)->annots : NULL; a; a = a->next)
		if (inRect(a->rect, x, y)) hit = a;
	return H(hit);
}

JNIEXPORT jlong JNICALL PG(queryAllAnnotAtPage)(JNIEnv *env, jobject o, jlong pg)
{
	return pg ? H(P(page, pg)->annots) : 0;
}

JNIEXPORT jlong JNICALL PG(queryAnnotCountAtPage)(JNIEnv *env, jobject o, jlong pg)
{
	long n = 0;
	for (annot *a = pg ? P(page, pg)->annots : NULL; a; a = a->next) n++;
	return n;
}

/* ---- KgOfdAnnotation ---- */

#define AN(n) Java_com_almetix_ireader_core_KgOfdAnnotation_##n
#define A(h) P(annot, h)

JNIEXPORT jlong JNICALL AN(delete)(JNIEnv *env, jobject o, jlong h)
{
	annot *a = A(h);
	if (!a || !a->pg) return -1;
	if (a->prev) a->prev->next = a->next; else a->pg->annots = a->next;
	if (a->next) a->next->prev = a->prev;
	doc *d = a->pg->d;
	a->pg = NULL;
	a->prev = NULL;
	a->next = d->deleted;
	d->deleted = a;
	return 0;
}

#define TEXT_FIELD(Get, Set, f) \
	JNIEXPORT jstring JNICALL AN(Get)(JNIEnv *env, jobject o, jlong h) { return h ? newJString(env, A(h)->f) : NULL; } \
	JNIEXPORT jlong JNICALL AN(Set)(JNIEnv *env, jobject o, jlong h, jstring s) \
	{ if (!h) return -1; free(A(h)->f); A(h)->f = dupJString(env, s); return 0; }

TEXT_FIELD(getCreator, setCreator, creator)
TEXT_FIELD(getDate, setDate, date)
TEXT_FIELD(getContents, setContents, contents)
TEXT_FIELD(getRemark, setRemark, remark)

#define FLAG(Get, Set, f) \
	JNIEXPORT jlong JNICALL AN(Get)(JNIEnv *env, jobject o, jlong h) { return h ? A(h)->f : 0; } \
	JNIEXPORT jlong JNICALL AN(Set)(JNIEnv *env, jobject o, jlong h, jint v) { if (!h) return -1; A(h)->f = v; return 0; }

FLAG(isHide, setHide, hide)
FLAG(isReadOnly, setReadOnly, readonly)
FLAG(isPrint, setPrint, print)
FLAG(isVisable, setVisable, visible)

JNIEXPORT jfloatArray JNICALL AN(getRect)(JNIEnv *env, jobject o, jlong h)
{
	if (!h) return NULL;
	jfloatArray r = (*env)->NewFloatArray(env, 4);
	(*env)->SetFloatArrayRegion(env, r, 0, 4, A(h)->rect);
	return r;
}

JNIEXPORT jlong JNICALL AN(setRect)(JNIEnv *env, jobject o, jlong h, jfloatArray rect)
{
	if (!h || !rect) return -1;
	(*env)->GetFloatArrayRegion(env, rect, 0, 4, A(h)->rect);
	return 0;
}

JNIEXPORT jlong JNICALL AN(getPageNumber)(JNIEnv *env, jobject o, jlong h)
{
	return h && A(h)->pg ? A(h)->pg->number : 0;
}

JNIEXPORT jint JNICALL AN(getType)(JNIEnv *env, jobject o, jlong h) { return h ? A(h)->type : -1; }
JNIEXPORT jlong JNICALL AN(queryNext)(JNIEnv *env, jobject o, jlong h) { return h ? H(A(h)->next) : 0; }
JNIEXPORT jlong JNICALL AN(queryPrev)(JNIEnv *env, jobject o, jlong h) { return h ? H(A(h)->prev) : 0; }

JNIEXPORT jlong JNICALL AN(move)(JNIEnv *env, jobject o, jlong h, jfloat dx, jfloat dy)
{
	if (!h) return -1;
	float *r = A(h)->rect;
	r[0] += dx; r[2] += dx; r[1] += dy; r[3] += dy;
	return 0;
}

/* The size in bytes of the picture data. */
JNIEXPORT jlong JNICALL AN(getPictureData)(JNIEnv *env, jobject o, jlong h) { return h ? A(h)->picLen : 0; }

JNIEXPORT jlong JNICALL AN(setPictureData)(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint w, jint hgt)
{
	if (!h || !data) return -1;
	annot *a = A(h);
	free(a->pic);
	a->picLen = (*env)->GetArrayLength(env, data);
	a->pic = malloc(a->picLen + 1);
	(*env)->GetByteArrayRegion(env, data, 0, a->picLen, a->pic);
	a->picW = w;
	a->picH = hgt;
	return 0;
}
