-- Stand-in for the platform host (not the real platform): only the platform tables and columns the program's SQL names.
create table t_meta_formdesign (fid varchar(36) primary key, fnumber varchar(100), fbizappid varchar(36), fmodeltype varchar(50), fversion bigint default 0, finheritpath varchar(1000), fmasterid varchar(36), fisv varchar(50), fparentid varchar(36), ftype CHAR(1), fentityid VARCHAR(36), fmodifierid BIGINT, fmodifydate TIMESTAMP, fisinherit CHAR(1));
create table t_meta_bizobj_ext (fid varchar(36) primary key, fispublished char(1) default '0', fformdata_tag clob, fentitydata_tag clob, fmodifydate timestamp, fmodifier bigint, fstatus char(1));
create table t_meta_bizapp (fid varchar(36) primary key, fmasterid varchar(36), fnumber varchar(100), fdbroute VARCHAR(50));
create table t_meta_bizunitrelform (fid varchar(36), fbizappid varchar(36), fbizunitid varchar(36), fformid varchar(36));
create table t_log_metaversion (fentryid bigint primary key, fmetaver bigint, fdata clob);
create table t_meta_formdesign_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200));
create table t_meta_entitydesign (fid VARCHAR(36) PRIMARY KEY, fversion VARCHAR(50), ftype CHAR(1));
create table t_meta_entityinfo (fid VARCHAR(36) PRIMARY KEY);
create table t_meta_tablediction (fid VARCHAR(36) PRIMARY KEY, ftablename VARCHAR(100), fmainentityid VARCHAR(36), fappid VARCHAR(36), fdata CLOB);
