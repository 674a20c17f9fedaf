-- Stand-in for the warehouse's cluster catalog: one data node (this server), one node group, and
-- per-table distribution columns, in schema public for the client to read unqualified.

-- The data nodes. oid is a plain column here; the single node is this server.
CREATE TABLE public.pgxc_node (
    oid bigint PRIMARY KEY,
    node_name name NOT NULL,
    node_type "char" NOT NULL,
    node_port integer NOT NULL,
    node_host name NOT NULL,
    hostis_primary boolean NOT NULL,
    node_host1 name NOT NULL,
    node_port1 integer NOT NULL
);

INSERT INTO public.pgxc_node
VALUES (1, 'dn_1', 'D', current_setting('port')::integer, '127.0.0.1', true,
        '127.0.0.1', current_setting('port')::integer);

-- The node groups. group_members holds space-separated node oids; group_buckets maps each of
-- the 16384 buckets to a member index, all 0 with one node.
CREATE TABLE public.pgxc_group (
    group_name name PRIMARY KEY,
    group_members text NOT NULL,
    group_buckets text NOT NULL
);

INSERT INTO public.pgxc_group
SELECT 'group1', '1', string_agg('0', ',') FROM generate_series(1, 16384);

-- Each ordinary table outside the system schemas is distributed over group1 by its primary
-- key's columns, else by its first column. pcattnum holds space-separated 1-based attribute
-- numbers.
CREATE VIEW public.pgxc_class AS
SELECT c.oid AS pcrelid,
       coalesce((SELECT i.indkey::text
                   FROM pg_index i
                  WHERE i.indrelid = c.oid AND i.indisprimary),
                (SELECT min(a.attnum)::text
                   FROM pg_attribute a
                  WHERE a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped)) AS pcattnum,
       'group1'::name AS pgroup
  FROM pg_class c
  JOIN pg_namespace n ON n.oid = c.relnamespace
 WHERE c.relkind = 'r'
   AND n.nspname NOT IN ('pg_catalog', 'information_schema')
   AND n.nspname NOT LIKE 'pg_toast%';
