-- The tables of 003_budget: a plain create table for each table whose given SQL is first in this part (in build order),
-- with the columns that SQL names. The database stand-in runs every db/schema.sql on the classpath when it opens.
create table t_eb_ebapprovebillentry (fid bigint, ftaskprocessjson varchar);
create table t_eb_exportfilelist (fid bigint, fcreatedate timestamp, ferrormsg varchar, ffilename varchar, fmodifydate timestamp, forder int, fprogress varchar, fstatus varchar, furl varchar);
create table t_eb_reportlist (fid bigint, fgroupid varchar);
