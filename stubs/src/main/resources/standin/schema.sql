-- Stand-in for the platform host (not the real platform): only the platform tables and columns
create table t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fdbroute VARCHAR(50), fmasterid varchar(36), fnumber varchar(100), ftype varchar(10), fisv varchar(50));
create table t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fbizappid VARCHAR(36), ftype CHAR(1), fentityid VARCHAR(36), fparentid VARCHAR(36), fmasterid VARCHAR(36), fmodeltype VARCHAR(50), fmodifierid BIGINT, fmodifydate TIMESTAMP, fisv VARCHAR(50), finheritpath VARCHAR(500), fisinherit CHAR(1), fversion bigint default 0);
create table t_meta_formdesign_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200));
create table t_meta_entitydesign (fid VARCHAR(36) PRIMARY KEY, fversion VARCHAR(50), ftype CHAR(1), fbizappid VARCHAR(36), fnumber VARCHAR(100));
create table t_meta_entityinfo (fid VARCHAR(36) PRIMARY KEY);
create table t_meta_tablediction (fid VARCHAR(36) PRIMARY KEY, ftablename VARCHAR(100), fmainentityid VARCHAR(36), fappid VARCHAR(36), fdata CLOB);
create table t_meta_bizobj_ext (fid varchar(36) primary key, fbizcloudid varchar(36), fappid varchar(36), fmodeltype varchar(50), fformdata clob, fentitydata clob, fispublished char(1) default '0', fformdata_tag clob, fentitydata_tag clob, fmodifydate timestamp, fmodifier bigint, fstatus char(1));
create table t_meta_bizunitrelform (fid varchar(36), fbizappid varchar(36), fbizunitid varchar(36), fformid varchar(36));
create table t_log_metaversion (fentryid bigint primary key, fid bigint, fmetaid varchar(36), fmetaver bigint, fdata clob);
create table t_log_metaoperate (fid bigint primary key, ftype varchar(10), fnumber varchar(100), foperator bigint, foperatetime timestamp, fisv varchar(50));
create table t_meta_menuruntime (fid varchar(36) primary key, fappid varchar(100));
create table t_meta_bizapp_l (fpkid varchar(36) primary key, fid varchar(36), flocaleid varchar(10), fname varchar(200), fdescription varchar(500), fdata clob);
create table t_meta_bizunit (fid varchar(36) primary key, fbizappid varchar(36));
create table t_meta_bizunit_l (fpkid varchar(36) primary key, fid varchar(36), flocaleid varchar(10), fname varchar(200));
create table t_meta_tabledict (fid VARCHAR(36) PRIMARY KEY, ftablename VARCHAR(100), fcreatedate DATE, fmodifydate DATE, fmodifier BIGINT);
create table t_meta_tableref (fentryid VARCHAR(36), fid VARCHAR(36), fmainentityid VARCHAR(36));
create table t_bas_appversion (fappid varchar(100), fdbversion varchar(50));
create table t_bas_industry_version (fisv varchar(50), fproductnumber varchar(100), fversion varchar(50));
create table t_meta_pkproductversion (fid varchar(36), fisv varchar(50), fproductnumber varchar(100), fproductname varchar(200), fupgradetime timestamp, fversion varchar(50));
create table t_meta_packageappversion (fid varchar(36), fappid varchar(100), fupgradetime timestamp, fdbversion varchar(50));
create table t_meta_entity (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100));
create table t_meta_form (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100));
create table t_meta_scriptrelpage (fpageid varchar(36));
create table t_meta_appruntime_l (fpkid VARCHAR(36) PRIMARY KEY, fappid VARCHAR(100), flocaleid VARCHAR(10), fname VARCHAR(200), fdescription VARCHAR(500));
alter table t_meta_formdesign_l add column if not exists fnumber VARCHAR(100);
alter table t_meta_bizobj_ext add column if not exists fnumber VARCHAR(100);
alter table t_meta_bizapp add column if not exists fbizcloudid varchar(36);
alter table t_meta_bizapp add column if not exists finheritpath varchar(500);

-- SQL Server CHARINDEX(needle, text): the 1-based position of needle in text, 0 if absent
CREATE ALIAS IF NOT EXISTS CHARINDEX FOR "standin.Database.charindex";
