/*
 * Stand-in for settings that only the warehouse server has: a PostgreSQL module, loaded through
 * shared_preload_libraries, that defines them so the client can SHOW and SET them.
 */
#include "postgres.h"

#include "fmgr.h"
#include "utils/guc.h"

PG_MODULE_MAGIC;

void _PG_init(void);

/* Whether strings hash the old way; the client reads it with SHOW. */
static bool string_hash_compatible = false;

/* Whether an upsert commits on its own; the client switches it on and off. */
static bool enable_hstore_upsert_autocommit = false;

/* Free text the client sets to describe itself. */
static char *connection_info = NULL;

/*
 * Defines the settings when the server loads the module.
 */
void
_PG_init(void)
{
	DefineCustomBoolVariable("string_hash_compatible",
							 "Whether strings hash the compatible way.",
							 NULL,
							 &string_hash_compatible,
							 false,
							 PGC_USERSET,
							 0,
							 NULL, NULL, NULL);
	DefineCustomBoolVariable("enable_hstore_upsert_autocommit",
							 "Whether an upsert commits on its own.",
							 NULL,
							 &enable_hstore_upsert_autocommit,
							 false,
							 PGC_USERSET,
							 0,
							 NULL, NULL, NULL);
	DefineCustomStringVariable("connection_info",
							   "What the client says about itself.",
							   NULL,
							   &connection_info,
							   "",
							   PGC_USERSET,
							   0,
							   NULL, NULL, NULL);
}
