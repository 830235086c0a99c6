-- The tables of 007_opplugin: a plain create table for each table whose given SQL is first in this part (in build order),
-- with the columns that SQL names. The database stand-in runs every db/schema.sql on the classpath when it opens.
create table t_eb_whitebill (fid bigint);
