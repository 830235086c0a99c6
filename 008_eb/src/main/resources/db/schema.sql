-- The tables of 008_eb: a plain create table for each table whose given SQL is first in this part (in build order),
-- with the columns that SQL names. The database stand-in runs every db/schema.sql on the classpath when it opens.
create table t_eb_controlruledef_bak (fid bigint, fentryid bigint, fgroupaccount bigint, fuserdefineddimid1 bigint, fuserdefineddimid2 bigint, fuserdefineddimid3 bigint, fuserdefineddimid4 bigint, fuserdefineddimid5 bigint, fuserdefineddimid6 bigint, fuserdefineddimid7 bigint, fuserdefinedid1 bigint, fuserdefinedid2 bigint, fuserdefinedid3 bigint, fuserdefinedid4 bigint, fuserdefinedid5 bigint, fuserdefinedid6 bigint, fuserdefinedid7 bigint);
create table t_eb_controlrulegroupdim (fid bigint, fentryid bigint, fseq int, fgroupdim bigint, fismemberrange char(1), fisobodim char(1), fobodimindex bigint);
create table t_eb_controlruleoborange (fid bigint, fentryid bigint, fmemrange varchar, fobomember bigint);
create table t_eb_decompose_scheme (fbizmodelid bigint, fentityview bigint, fmodel bigint);
create table t_eb_integration (ftargetobjid bigint, ftype varchar);
create table t_eb_taskdec_executor (fid bigint, fpkid bigint, fbasedataid bigint);
create table t_eb_taskdec_supervisor (fid bigint, fpkid bigint, fbasedataid bigint);
create table t_eb_taskdecompose (fid bigint, fcreatedate timestamp, fcreater bigint, flongnumber varchar, fmanager bigint, fmodel bigint, fmodifier bigint, fmodifydate timestamp, forg bigint, forgviewid bigint, fparentdecompose bigint, fstatus varchar, ftask bigint);
create table t_eb_tasksupervisor (fid bigint, fsupervisor bigint);
