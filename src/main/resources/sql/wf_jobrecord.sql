-- Job-record tables, kept in every database of the account, as they stand before the upgrade plug-ins run
CREATE TABLE IF NOT EXISTS t_wf_jobrecord (
	fid BIGINT PRIMARY KEY,
	fstate VARCHAR(20) DEFAULT ' ' NOT NULL,
	flockexptime TIMESTAMP,
	fbusinesskey VARCHAR(100) DEFAULT ' ' NOT NULL,
	fcreatedate TIMESTAMP,
	fhandlertype VARCHAR(100) DEFAULT ' ' NOT NULL,
	fhandlercfg VARCHAR(2000),
	fexecutionid BIGINT DEFAULT 0 NOT NULL,
	fprocdefid BIGINT DEFAULT 0 NOT NULL,
	fprocessinstanceid BIGINT DEFAULT 0 NOT NULL,
	frootjobid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS t_evt_jobrecord (
	fid BIGINT PRIMARY KEY,
	fstate VARCHAR(20) DEFAULT ' ' NOT NULL,
	flockexptime TIMESTAMP,
	fbusinesskey VARCHAR(100) DEFAULT ' ' NOT NULL,
	fcreatedate TIMESTAMP,
	fhandlertype VARCHAR(100) DEFAULT ' ' NOT NULL,
	frootjobid BIGINT DEFAULT 0 NOT NULL,
	froottraceno VARCHAR(100) DEFAULT ' ' NOT NULL
);
