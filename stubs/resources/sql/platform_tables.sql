-- Stand-in for the own tables of the platform: users, forms and entity objects
CREATE TABLE IF NOT EXISTS t_sec_user (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_sec_user_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(10) NOT NULL, fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL);
CREATE TABLE IF NOT EXISTS t_meta_entityobject (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100) NOT NULL);
