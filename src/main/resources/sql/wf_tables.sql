-- Workflow tables that the upgrade plug-ins read and write, in their plainest form
CREATE TABLE IF NOT EXISTS t_wf_gebytearray (fid BIGINT PRIMARY KEY, fcontent CLOB);
CREATE TABLE IF NOT EXISTS t_wf_model (
	fid BIGINT PRIMARY KEY,
	fentrabill VARCHAR(100) DEFAULT ' ' NOT NULL,
	fentrabillid VARCHAR(36) DEFAULT ' ' NOT NULL,
	fapplicationid VARCHAR(36) DEFAULT ' ' NOT NULL,
	fbpmnxmlid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS t_wf_procdef (
	fid BIGINT PRIMARY KEY,
	fresourceid BIGINT DEFAULT 0 NOT NULL,
	fenable VARCHAR(20) DEFAULT ' ' NOT NULL,
	fentrabill VARCHAR(100) DEFAULT ' ' NOT NULL,
	fentrabillid VARCHAR(36) DEFAULT ' ' NOT NULL,
	foperation VARCHAR(100) DEFAULT ' ' NOT NULL,
	fapplicationid VARCHAR(36) DEFAULT ' ' NOT NULL,
	fcreatedate TIMESTAMP,
	fmodifydate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_wf_processconfig (
	fid BIGINT PRIMARY KEY,
	fprocdefid BIGINT DEFAULT 0 NOT NULL,
	fentitynumber VARCHAR(100) DEFAULT ' ' NOT NULL,
	foperation VARCHAR(100) DEFAULT ' ' NOT NULL,
	fisallownextperson CHAR(1) DEFAULT '0' NOT NULL,
	fenable CHAR(1) DEFAULT '0' NOT NULL,
	fcreatedate TIMESTAMP,
	fmodifydate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_wf_procdefinfo (
	fid BIGINT PRIMARY KEY,
	fentitynumber VARCHAR(100) DEFAULT ' ' NOT NULL,
	foperation VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE IF NOT EXISTS t_wf_hiprocinst (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100) DEFAULT ' ' NOT NULL);
CREATE TABLE IF NOT EXISTS t_wf_execution (
	fid BIGINT PRIMARY KEY,
	fprocinstid BIGINT DEFAULT 0 NOT NULL,
	fbillno VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE IF NOT EXISTS t_wf_hitaskinst (
	fid BIGINT PRIMARY KEY,
	fprocdefid BIGINT DEFAULT 0 NOT NULL,
	fprocinstid BIGINT DEFAULT 0 NOT NULL,
	fbusinesskey VARCHAR(100) DEFAULT ' ' NOT NULL,
	fbillno VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE IF NOT EXISTS t_wf_taskhandlelog (
	fid BIGINT PRIMARY KEY,
	ftaskid BIGINT DEFAULT 0 NOT NULL,
	fprocdefid BIGINT DEFAULT 0 NOT NULL,
	fprocinstid BIGINT DEFAULT 0 NOT NULL,
	fbusinesskey VARCHAR(100) DEFAULT ' ' NOT NULL,
	fbillno VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE IF NOT EXISTS t_wf_participant (fid BIGINT PRIMARY KEY, fuserid BIGINT DEFAULT 0 NOT NULL);
CREATE TABLE IF NOT EXISTS t_wf_participant_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(10) NOT NULL, fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_wf_hiparticipant (fid BIGINT PRIMARY KEY, fuserid BIGINT DEFAULT 0 NOT NULL);
CREATE TABLE IF NOT EXISTS t_wf_hiparticipant_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(10) NOT NULL, fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_wf_participantmodel (
	fid BIGINT PRIMARY KEY,
	fprocdefid BIGINT DEFAULT 0 NOT NULL,
	fmodelid BIGINT DEFAULT 0 NOT NULL,
	ftaskactivityid VARCHAR(100) DEFAULT ' ' NOT NULL,
	factivityname VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS t_wf_participantmodel_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(10) NOT NULL, factivityname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_wf_mbillsumarycfgentry (
	fentryid BIGINT PRIMARY KEY,
	fshowcontent VARCHAR(500),
	fshowcontentmul VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS t_evt_queueconfigdetail (
	fentryid BIGINT PRIMARY KEY,
	fid BIGINT NOT NULL,
	fseq INT DEFAULT 0 NOT NULL,
	fmodifydate TIMESTAMP,
	fmodifier BIGINT DEFAULT 0 NOT NULL,
	feventid BIGINT DEFAULT 0 NOT NULL,
	fsourcetype INT DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS t_msg_type (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50) NOT NULL,
	fname VARCHAR(200),
	fcategory VARCHAR(50) DEFAULT ' ' NOT NULL,
	fchannels VARCHAR(500),
	fmodifydate TIMESTAMP,
	fcreatedate TIMESTAMP,
	fchannelname VARCHAR(500),
	fispreinsdata CHAR(1) DEFAULT '0' NOT NULL,
	fdesc VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS t_msg_type_l (
	fpkid VARCHAR(36) PRIMARY KEY,
	fid BIGINT NOT NULL,
	flocaleid VARCHAR(10) NOT NULL,
	fname VARCHAR(200),
	fchannelname VARCHAR(500),
	fdesc VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS t_wf_msgmenuconfig (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50) NOT NULL,
	fname VARCHAR(200),
	fmsgtypeid BIGINT DEFAULT 0 NOT NULL,
	fmsgcentershow CHAR(1) DEFAULT '0' NOT NULL,
	fpersonalcentershow CHAR(1) DEFAULT '0' NOT NULL,
	fcategory VARCHAR(50) DEFAULT ' ' NOT NULL
);
CREATE TABLE IF NOT EXISTS t_wf_msgmenuconfig_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(10) NOT NULL, fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_wf_deploysql (
	fid BIGINT PRIMARY KEY,
	ffilename VARCHAR(255) NOT NULL,
	ffilecontent CLOB,
	fissuccess CHAR(1) DEFAULT '0' NOT NULL,
	fexecutiontime TIMESTAMP,
	ferrorinfo CLOB
);
CREATE TABLE IF NOT EXISTS t_wf_deploysqldetail (
	fentryid BIGINT PRIMARY KEY,
	fid BIGINT NOT NULL,
	fseq INT DEFAULT 0 NOT NULL,
	fcontent CLOB
);
CREATE TABLE IF NOT EXISTS t_wf_proctpl (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(100) NOT NULL,
	fpreset CHAR(1) DEFAULT '0' NOT NULL,
	fstatus VARCHAR(20) DEFAULT ' ' NOT NULL,
	fcreatedate TIMESTAMP,
	fmodifydate TIMESTAMP,
	fcreatorid BIGINT DEFAULT 0 NOT NULL,
	fmodifierid BIGINT DEFAULT 0 NOT NULL
);
