-- The tables of 008_eb: a plain create table for each table whose given SQL is first in this part (in build order),
-- with the columns that SQL names. The database stand-in runs every db/schema.sql on the classpath when it opens.
create table t_eb_controlruledef_bak (fid bigint);
create table t_eb_controlrulegroupdim (fid bigint, fentryid bigint, fgroupdim bigint, fisobodim char(1), fobodimindex bigint);
create table t_eb_controlruleoborange (fid bigint, fentryid bigint, fmemrange varchar, fobomember bigint);
create table t_eb_decompose_scheme (fbizmodelid bigint, fentityview bigint, fmodel bigint);
create table t_eb_integration (ftargetobjid bigint, ftype varchar(255));
create table t_eb_taskdec_executor (fid bigint, fpkid bigint, fbasedataid bigint);
create table t_eb_taskdec_supervisor (fid bigint, fpkid bigint, fbasedataid bigint);
create table t_eb_taskdecompose (fid bigint, fcreatedate timestamp, fcreater bigint, flongnumber varchar(1000), fmanager bigint, fmodel bigint, fmodifier bigint, fmodifydate timestamp, forg bigint, forgviewid bigint, fparentdecompose bigint, fstatus varchar(10), ftask bigint);
create table t_eb_tasksupervisor (fid bigint, fsupervisor bigint);
