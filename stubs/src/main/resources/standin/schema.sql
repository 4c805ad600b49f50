-- Stand-in for the platform host (not the real platform): only the platform tables and columns
-- that the program's SQL names. Each part appends the tables its SQL needs.
CREATE TABLE t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fdbroute VARCHAR(50));
CREATE TABLE t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fbizappid VARCHAR(36), ftype CHAR(1),
  fentityid VARCHAR(36), fparentid VARCHAR(36), fmasterid VARCHAR(36), fmodeltype VARCHAR(50), fmodifierid BIGINT,
  fmodifydate TIMESTAMP, fisv VARCHAR(50), finheritpath VARCHAR(500), fisinherit CHAR(1));
CREATE TABLE t_meta_formdesign_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE t_meta_entitydesign (fid VARCHAR(36) PRIMARY KEY, fversion VARCHAR(50), ftype CHAR(1));
CREATE TABLE t_meta_entityinfo (fid VARCHAR(36) PRIMARY KEY);
CREATE TABLE t_meta_tablediction (fid VARCHAR(36) PRIMARY KEY, ftablename VARCHAR(100), fmainentityid VARCHAR(36), fappid VARCHAR(36), fdata CLOB);
