-- The tables of 002_eb: a plain create table for each table whose given SQL is first in this part (in build order),
-- with the columns that SQL names. The database stand-in runs every db/schema.sql on the classpath when it opens.
create table t_eb_analyzeschemecols (fid bigint);
create table t_eb_ebtemplate (fid bigint, fcreatetime timestamp, fcreatorid bigint, fmodelid bigint, ftemplatetype varchar, fversionstatus varchar);
create table t_eb_memberquote (fid bigint, fdatasetid bigint, fdimensionid bigint, fmemberid bigint, fmodelid bigint, fstatus char(1), ftype varchar);
create table t_eb_memberquoteentry (fid bigint, fext varchar, fquoteid bigint, frange int, fsourceid bigint, fsourcetype int, fviewid bigint);
create table t_eb_task_l (fid bigint, fpkid bigint, flocaleid varchar, fname varchar);
create table t_eb_tasklist_l (fid bigint, fpkid bigint, flocaleid varchar, fname varchar);
