/* Stand-in for the native core `convexmobile` and the deployment it talks to, for the tests and the
 * example: the binding's UniFFI C ABI over an in-memory deployment whose tables all clients share. */
#define _GNU_SOURCE
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef void (*FreeFn)(uint64_t);
typedef void (*UpdateFn)(uint64_t, RustBuffer, void *, RustCallStatus *);
typedef struct { uint64_t handle; FreeFn free; } ForeignFuture;
typedef struct { RustBuffer value; RustCallStatus status; } ForeignResult;
typedef void (*CompleteFn)(uint64_t, ForeignResult);
typedef void (*ContinuationFn)(uint64_t, int8_t);

static struct { void (*fetch)(uint64_t, int8_t, CompleteFn, uint64_t, ForeignFuture *); FreeFn free; } auth_vt;
static struct { void (*on_error)(uint64_t, RustBuffer, RustBuffer, void *, RustCallStatus *); UpdateFn on_update; FreeFn free; } query_vt;
static struct { UpdateFn on_state; FreeFn free; } state_vt;
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
#define LOCK pthread_mutex_lock(&lock)
#define UNLOCK pthread_mutex_unlock(&lock)
static RustCallStatus ignored;

typedef struct { int refs; char *token; int has_state; uint64_t state; } Client;
typedef struct Table { char *name, *docs; struct Table *next; } Table;
typedef struct Sub { Table *table; uint64_t subscriber; struct Sub *next; } Sub;
typedef struct { int waits; RustCallStatus status; RustBuffer buf; void *ptr; ContinuationFn cb; uint64_t data; ForeignFuture ff; Client *client; uint64_t provider; } Future;
static Table *tables;
static Sub *subs;

static uint32_t be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint64_t be64(const uint8_t *p) { return (uint64_t)be32(p) << 32 | be32(p + 4); }
static void put32(uint8_t *p, uint32_t v) { for (int i = 0; i < 4; i++) p[i] = v >> (24 - 8 * i); }
static RustBuffer take(char *s) { return (RustBuffer){strlen(s), strlen(s), (uint8_t *)s}; }
static char *cstr(RustBuffer b) { char *s = strndup((char *)b.data, b.len); free(b.data); return s; }
static char *optional_string(RustBuffer b) { char *s = b.data[0] ? strndup((char *)b.data + 5, be32(b.data + 1)) : NULL; free(b.data); return s; }
static Future *future(Client *c) { Future *f = calloc(1, sizeof *f); f->waits = 1; f->client = c; return f; }

RustBuffer ffi_convexmobile_rustbuffer_alloc(uint64_t size, RustCallStatus *s) { return (RustBuffer){size, size, calloc(size + 1, 1)}; }
void ffi_convexmobile_rustbuffer_free(RustBuffer b, RustCallStatus *s) { free(b.data); }
#define VTABLE(name, vt) void uniffi_convexmobile_fn_init_callback_vtable_##name(const void *v) { memcpy(&vt, v, sizeof vt); }
VTABLE(authtokenprovider, auth_vt) VTABLE(querysubscriber, query_vt) VTABLE(websocketstatesubscriber, state_vt)

/* An enum or error: an i32 variant index from 1, then its message, if any, with an i32 length. */
static RustBuffer variant(uint32_t index, const char *message) {
	uint32_t n = message ? strlen(message) : 0, size = message ? n + 8 : 4;
	RustBuffer b = {size, size, malloc(size)};
	put32(b.data, index);
	if (message) { put32(b.data + 4, n); memcpy(b.data + 8, message, n); }
	return b;
}

void uniffi_convexmobile_fn_free_mobileconvexclient(Client *c, RustCallStatus *s) {
	LOCK;
	if (--c->refs == 0) {
		if (c->has_state) state_vt.free(c->state);
		free(c->token);
		free(c);
	}
	UNLOCK;
}

void *uniffi_convexmobile_fn_constructor_mobileconvexclient_new(RustBuffer url, RustBuffer client_id, RustBuffer subscriber, RustCallStatus *s) {
	char *u = cstr(url), *msg;
	Client *c = calloc(1, sizeof *c);
	*c = (Client){1, NULL, subscriber.data[0], subscriber.data[0] ? be64(subscriber.data + 1) : 0};
	free(client_id.data);
	free(subscriber.data);
	if (strncmp(u, "http://", 7) && strncmp(u, "https://", 8)) {
		asprintf(&msg, "invalid deployment URL: %s", u);
		*s = (RustCallStatus){2, take(msg)};
		uniffi_convexmobile_fn_free_mobileconvexclient(c, NULL);
		c = NULL;
	} else if (c->has_state) {
		state_vt.on_state(c->state, variant(1, NULL), &ignored, &ignored);
		state_vt.on_state(c->state, variant(2, NULL), &ignored, &ignored);
	}
	free(u);
	return c;
}

void *uniffi_convexmobile_fn_clone_mobileconvexclient(Client *c, RustCallStatus *s) { LOCK; c->refs++; UNLOCK; return c; }

/* Each method takes over the reference that the caller cloned for it, and drops it once done. */
static uint64_t done(Future *f) {
	uniffi_convexmobile_fn_free_mobileconvexclient(f->client, NULL);
	return (uint64_t)f;
}

/* Whichever of the poll and the result comes last wakes the continuation. */
static void meet(Future *f) {
	if (__atomic_sub_fetch(&f->waits, 1, __ATOMIC_SEQ_CST) == 0) f->cb(f->data, 0);
}

static Table *table(const char *name) {
	Table *t = tables;
	while (t && strcmp(t->name, name)) t = t->next;
	if (!t) {
		t = malloc(sizeof *t);
		*t = (Table){strdup(name), strdup(""), tables};
		tables = t;
	}
	return t;
}

static RustBuffer documents(Table *t) { char *j; asprintf(&j, "[%s]", t->docs); return take(j); }
static void update(Sub *s) { query_vt.on_update(s->subscriber, documents(s->table), &ignored, &ignored); }

/* A name is "table:function"; without the colon there is no such function. */
static char *table_name(RustBuffer name, char **message) {
	char *n = cstr(name), *colon = strchr(n, ':');
	if (colon) { *colon = 0; return n; }
	asprintf(message, "Could not find function for '%s'", n);
	free(n);
	return NULL;
}

/* The args map's values are JSON texts; they make one object in the map's order. */
static char *json_object(RustBuffer args) {
	char *json = malloc(args.len + 3), *o = json; /* never longer than the map's bytes */
	uint8_t *p = args.data + 4;
	*o++ = '{';
	for (uint32_t i = 0, n = be32(args.data); i < n; i++) {
		uint32_t key = be32(p), value = be32(p + 4 + key);
		o += sprintf(o, "%s\"%.*s\":%.*s", i ? "," : "", (int)key, p + 4, (int)value, p + 8 + key);
		p += 8 + key + value;
	}
	strcpy(o, "}");
	free(args.data);
	return json;
}

/* kind is 'a'ction, 'm'utation, 'q'uery or 's'ubscribe. */
static uint64_t call(Client *c, RustBuffer name, RustBuffer args, char kind, uint64_t subscriber) {
	char *message, *t = table_name(name, &message), *obj = json_object(args);
	Future *f = future(c);
	LOCK;
	Table *tb = t ? table(t) : NULL;
	if (kind == 's') {
		Sub *s = malloc(sizeof *s);
		*s = (Sub){tb, subscriber, subs};
		f->ptr = s;
		if (tb) {
			subs = s;
			update(s);
		} else {
			query_vt.on_error(subscriber, take(message), (RustBuffer){1, 1, calloc(1, 1)}, &ignored, &ignored);
		}
	} else if (!tb) {
		f->status = (RustCallStatus){1, variant(1, message)}; /* ClientError::Server */
		free(message);
	} else if (kind == 'q') {
		f->buf = documents(tb);
	} else if (kind == 'm') {
		char *old = tb->docs;
		asprintf(&tb->docs, "%s%s%s", old, *old ? "," : "", obj);
		free(old);
		f->buf = take(strdup(obj));
		for (Sub *s = subs; s; s = s->next)
			if (s->table == tb) update(s);
	} else {
		char *token = c->token;
		asprintf(&message, "{\"identity\":%s%s%s,\"args\":%s}", token ? "\"" : "", token ? token : "null", token ? "\"" : "", obj);
		f->buf = take(message);
	}
	UNLOCK;
	free(t);
	free(obj);
	return done(f);
}

#define METHOD(name) uint64_t uniffi_convexmobile_fn_method_mobileconvexclient_##name
METHOD(action)(Client *c, RustBuffer name, RustBuffer args) { return call(c, name, args, 'a', 0); }
METHOD(mutation)(Client *c, RustBuffer name, RustBuffer args) { return call(c, name, args, 'm', 0); }
METHOD(query)(Client *c, RustBuffer name, RustBuffer args) { return call(c, name, args, 'q', 0); }
METHOD(subscribe)(Client *c, RustBuffer name, RustBuffer args, uint64_t subscriber) { return call(c, name, args, 's', subscriber); }

void uniffi_convexmobile_fn_free_subscriptionhandle(Sub *s, RustCallStatus *st) {
	Sub **q = &subs;
	LOCK;
	while (*q && *q != s) q = &(*q)->next;
	if (*q) *q = s->next;
	UNLOCK;
	query_vt.free(s->subscriber);
	free(s);
}

static void set_token(Client *c, char *token) {
	LOCK;
	free(c->token);
	c->token = token;
	UNLOCK;
}

METHOD(set_auth)(Client *c, RustBuffer token) {
	set_token(c, optional_string(token));
	return done(future(c));
}

/* Runs on the thread that fetched the token; the future completes only once the token is kept. */
static void token_fetched(uint64_t data, ForeignResult r) {
	Future *f = (Future *)data;
	if (r.status.code) f->status = r.status; else set_token(f->client, optional_string(r.value));
	auth_vt.free(f->provider);
	done(f);
	meet(f);
}

METHOD(set_auth_callback)(Client *c, RustBuffer provider) {
	Future *f = future(c);
	int some = provider.data[0];
	f->provider = some ? be64(provider.data + 1) : 0;
	free(provider.data);
	if (!some) {
		set_token(c, NULL);
		return done(f);
	}
	f->waits = 2;
	auth_vt.fetch(f->provider, 0, token_fetched, (uint64_t)f, &f->ff);
	return (uint64_t)f;
}

/* One future type serves all return types; freeing it drops the foreign future it waited on, if any. */
#define FUTURE(type, kind, result) \
	void ffi_convexmobile_rust_future_poll_##kind(Future *f, ContinuationFn cb, uint64_t data) { f->cb = cb; f->data = data; meet(f); } \
	type ffi_convexmobile_rust_future_complete_##kind(Future *f, RustCallStatus *s) { *s = f->status; return result; } \
	void ffi_convexmobile_rust_future_free_##kind(Future *f) { if (f->ff.free) f->ff.free(f->ff.handle); free(f); }
FUTURE(RustBuffer, rust_buffer, f->buf) FUTURE(void *, pointer, f->ptr) FUTURE(void, void, )
