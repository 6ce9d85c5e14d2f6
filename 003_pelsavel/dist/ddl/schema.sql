-- PelsaVel agent store, schema version 1 (HSQLDB 2.7; H2 runs it in MODE=HSQLDB).
-- ${schemaname} is replaced by the catalog of the DataStoreConfig. Columns are named like the fields they hold.
-- alerts.clearedTime is set when the device no longer reports the alert; the others are its current alerts.
CREATE SCHEMA ${schemaname};
SET SCHEMA ${schemaname};

CREATE TABLE dbinfo (dbVersion INTEGER NOT NULL, dbFixLevel INTEGER NOT NULL, dbTimestamp TIMESTAMP NOT NULL);
INSERT INTO dbinfo VALUES (1, 13, CURRENT_TIMESTAMP);

CREATE TABLE devices (
  deviceId VARCHAR(64) PRIMARY KEY, agentId VARCHAR(64), name VARCHAR(255), hostName VARCHAR(255),
  ipAddress VARCHAR(64), ipAddressType INTEGER, macAddress VARCHAR(64), manufacturer VARCHAR(255), model VARCHAR(255),
  cmanufacturer VARCHAR(255), cmodel VARCHAR(255), snmpConfigId VARCHAR(64), deviceType INTEGER, groupId VARCHAR(64),
  contactId VARCHAR(64), managerId VARCHAR(64), managerGroupId VARCHAR(64), contractType INTEGER, tonerThresholdId VARCHAR(64),
  useLicense BOOLEAN, hasLicense BOOLEAN, isReachable BOOLEAN, ippIconFailed BOOLEAN, statusWidgetDeployed BOOLEAN,
  deleted BOOLEAN DEFAULT FALSE, trackingWarningFlags INTEGER, deviceAdded TIMESTAMP, lastIpUpdate TIMESTAMP,
  serialNo VARCHAR(255), description VARCHAR(1024), firmware VARCHAR(255), deviceIndex INTEGER, printerIndex INTEGER,
  encoding VARCHAR(64), isMFP BOOLEAN, isColor BOOLEAN, deviceStatus INTEGER, printerStatus INTEGER,
  numberOfProcessColors INTEGER, numberOfSpotColors INTEGER, lastStatusUpdate TIMESTAMP, lastCounterUpdate TIMESTAMP,
  lastAlertsUpdate TIMESTAMP, lastTonerLevelUpdate TIMESTAMP, lastInputTrayLevelUpdate TIMESTAMP, recordTimestamp TIMESTAMP);

CREATE TABLE toners (
  tonerId VARCHAR(64) PRIMARY KEY, agentId VARCHAR(64), deviceId VARCHAR(64) NOT NULL, partId VARCHAR(64), tonerIndex INTEGER,
  tonerType INTEGER, colorIndex INTEGER, tonerColor INTEGER, tonerDescription VARCHAR(255), tonerSerialNo VARCHAR(255),
  tonerMaxLevel INTEGER, isTonerOrdered BOOLEAN, isOrderCanceled BOOLEAN, lastOrderDate TIMESTAMP, lastChangeDate TIMESTAMP,
  possibleChangeLifecount BIGINT, inconsistentCount INTEGER, recordTimestamp TIMESTAMP);
CREATE INDEX toners_device ON toners (deviceId);

CREATE TABLE tonerlevels (
  tonerLevelId INTEGER PRIMARY KEY, originId INTEGER, agentId VARCHAR(64), deviceId VARCHAR(64), tonerId VARCHAR(64),
  tonerSerialNo VARCHAR(255), tonerLevel INTEGER, tonerMaxLevel INTEGER, tonerPercentLevel INTEGER, levelLifecount BIGINT,
  levelMonocount BIGINT, levelColorcount BIGINT, tonerLevelDate TIMESTAMP, tonerLevelCheckDate TIMESTAMP, recordTimestamp TIMESTAMP);
CREATE INDEX tonerlevels_toner ON tonerlevels (tonerId, tonerLevelDate);

CREATE TABLE inctonerlevels (
  tonerLevelId INTEGER PRIMARY KEY, originId INTEGER, agentId VARCHAR(64), deviceId VARCHAR(64), tonerId VARCHAR(64),
  tonerSerialNo VARCHAR(255), tonerLevel INTEGER, tonerMaxLevel INTEGER, tonerPercentLevel INTEGER, levelLifecount BIGINT,
  levelMonocount BIGINT, levelColorcount BIGINT, tonerLevelDate TIMESTAMP, tonerLevelCheckDate TIMESTAMP, recordTimestamp TIMESTAMP);
CREATE INDEX inctonerlevels_device ON inctonerlevels (deviceId);

CREATE TABLE tonerchanges (
  tonerChangeId INTEGER PRIMARY KEY, deviceId VARCHAR(64), tonerId VARCHAR(64), partId VARCHAR(64), tonerColor INTEGER,
  tonerDescription VARCHAR(255), tonerSerialNo VARCHAR(255), insertLifecount BIGINT, changeLifecount BIGINT,
  tonerLifecount BIGINT, totalMonoInsert BIGINT, totalColorInsert BIGINT, totalMonoChange BIGINT, totalColorChange BIGINT,
  insertLevel INTEGER, changeLevel INTEGER, insertDate TIMESTAMP, changeDate TIMESTAMP, recordTimestamp TIMESTAMP);
CREATE INDEX tonerchanges_toner ON tonerchanges (tonerId);

CREATE TABLE changerequests (
  tonerChangeRequestId INTEGER PRIMARY KEY, deviceId VARCHAR(64), tonerId VARCHAR(64), tonerLevel INTEGER,
  levelLifecount BIGINT, requestDate TIMESTAMP, accepted BOOLEAN, recordTimestamp TIMESTAMP);

CREATE TABLE tonerorders (
  tonerOrderId VARCHAR(64) PRIMARY KEY, orderRunId VARCHAR(64), deviceId VARCHAR(64), tonerId VARCHAR(64), partId VARCHAR(64),
  tonerLevel INTEGER, deviceLifecount BIGINT, manualOrder BOOLEAN, packOrder BOOLEAN, orderCanceled BOOLEAN,
  orderDate TIMESTAMP, recordTimestamp TIMESTAMP);
CREATE INDEX tonerorders_toner ON tonerorders (tonerId);

CREATE TABLE supplyparts (
  partId VARCHAR(64) PRIMARY KEY, partNo VARCHAR(255), partDescription VARCHAR(1024), manufacturer VARCHAR(255),
  model VARCHAR(255), tonerColor INTEGER, tonerDescription VARCHAR(255), tonerMaxLevel INTEGER, supplyPagesReach INTEGER,
  recordTimestamp TIMESTAMP);

CREATE TABLE counters (
  counterId INTEGER PRIMARY KEY, deviceId VARCHAR(64), counterType INTEGER, lifeCount BIGINT, printerMono BIGINT,
  printerColor BIGINT, copierMono BIGINT, copierColor BIGINT, faxMono BIGINT, totalMono BIGINT, totalColor BIGINT,
  counterDate TIMESTAMP, counterCheckDate TIMESTAMP, recordTimestamp TIMESTAMP);
CREATE INDEX counters_device ON counters (deviceId, counterDate);

CREATE TABLE tcounters (
  counterId INTEGER PRIMARY KEY, deviceId VARCHAR(64), counterDate TIMESTAMP, recordTimestamp TIMESTAMP,
  tc1 BIGINT, tc2 BIGINT, tc3 BIGINT, tc4 BIGINT, tc5 BIGINT, tc6 BIGINT, tc7 BIGINT, tc8 BIGINT, tc9 BIGINT, tc10 BIGINT,
  tc11 BIGINT, tc12 BIGINT, tc13 BIGINT, tc14 BIGINT, tc15 BIGINT, tc16 BIGINT, tc17 BIGINT, tc18 BIGINT, tc19 BIGINT, tc20 BIGINT,
  tc21 BIGINT, tc22 BIGINT, tc23 BIGINT, tc24 BIGINT, tc25 BIGINT, tc26 BIGINT, tc27 BIGINT, tc28 BIGINT, tc29 BIGINT, tc30 BIGINT,
  tc31 BIGINT, tc32 BIGINT, tc33 BIGINT, tc34 BIGINT, tc35 BIGINT, tc36 BIGINT, tc37 BIGINT, tc38 BIGINT, tc39 BIGINT, tc40 BIGINT,
  tc41 BIGINT, tc42 BIGINT, tc43 BIGINT, tc44 BIGINT, tc45 BIGINT, tc46 BIGINT, tc47 BIGINT, tc48 BIGINT, tc49 BIGINT, tc50 BIGINT);
CREATE INDEX tcounters_device ON tcounters (deviceId);

CREATE TABLE counterclearings (
  clearingId INTEGER PRIMARY KEY, deviceId VARCHAR(64), counterId INTEGER, clearingDate TIMESTAMP, lifeCount BIGINT,
  totalMono BIGINT, totalColor BIGINT, recordTimestamp TIMESTAMP);

CREATE TABLE alerts (
  alertId INTEGER PRIMARY KEY, deviceId VARCHAR(64), alertIndex INTEGER, alertCode INTEGER, alertGroup INTEGER,
  alertGroupIndex INTEGER, alertLocation INTEGER, alertLevel INTEGER, alertTrainingLevel INTEGER,
  alertDescription VARCHAR(1024), alertRealTime TIMESTAMP, missingRounds INTEGER, recordTimestamp TIMESTAMP,
  clearedTime TIMESTAMP);
CREATE INDEX alerts_device ON alerts (deviceId);

CREATE TABLE inputtrays (
  trayId VARCHAR(64) PRIMARY KEY, deviceId VARCHAR(64), trayIndex INTEGER, trayDesc VARCHAR(255), trayName VARCHAR(255),
  trayMediaName VARCHAR(255), trayMaxLevel INTEGER, trayLevel INTEGER, trayPercentLevel INTEGER, trayLowLevel INTEGER,
  trayLowReported BOOLEAN, trayEmptyReported BOOLEAN, trayLowReportedTime TIMESTAMP, trayEmptyReportedTime TIMESTAMP);

CREATE TABLE outputtrays (
  trayId VARCHAR(64) PRIMARY KEY, deviceId VARCHAR(64), trayIndex INTEGER, trayDesc VARCHAR(255), trayName VARCHAR(255),
  trayMaxLevel INTEGER, trayLevel INTEGER, trayStatus INTEGER);

CREATE TABLE covers (
  coverId VARCHAR(64) PRIMARY KEY, deviceId VARCHAR(64), coverIndex INTEGER, coverDesc VARCHAR(255), coverStatus INTEGER);

CREATE TABLE devicegroups (
  groupId VARCHAR(64) PRIMARY KEY, parentId VARCHAR(64), groupName VARCHAR(255), folderPath VARCHAR(1024),
  contactId VARCHAR(64), recordTimestamp TIMESTAMP);

CREATE TABLE ipranges (
  rangeId VARCHAR(64) PRIMARY KEY, groupId VARCHAR(64), fromIp VARCHAR(64), toIp VARCHAR(64));

CREATE TABLE contacts (
  contactId VARCHAR(64) PRIMARY KEY, contactNo VARCHAR(64), contactType INTEGER, parentId VARCHAR(64), company VARCHAR(255),
  name1 VARCHAR(255), name2 VARCHAR(255), street VARCHAR(255), postalCode VARCHAR(32), city VARCHAR(255),
  country VARCHAR(255), phone VARCHAR(64), mail VARCHAR(255), deleted BOOLEAN DEFAULT FALSE, recordTimestamp TIMESTAMP);

CREATE TABLE logins (
  userId VARCHAR(64) PRIMARY KEY, contactId VARCHAR(64), loginName VARCHAR(255), password VARCHAR(255), roles VARCHAR(1024),
  language VARCHAR(16), recordTimestamp TIMESTAMP);

CREATE TABLE recipientgroups (
  recipientGroupId VARCHAR(64) PRIMARY KEY, groupName VARCHAR(255), managerId VARCHAR(64), managerGroupId VARCHAR(64),
  recipients VARCHAR(4096), recordTimestamp TIMESTAMP);

CREATE TABLE events (
  eventId VARCHAR(64) PRIMARY KEY, deviceId VARCHAR(64), eventType INTEGER, eventLevel INTEGER, eventText VARCHAR(4096),
  eventDate TIMESTAMP, recordTimestamp TIMESTAMP);
CREATE INDEX events_device ON events (deviceId);

CREATE TABLE tickets (
  ticketId VARCHAR(64) PRIMARY KEY, deviceId VARCHAR(64), ticketType INTEGER, ticketState INTEGER, ticketText VARCHAR(4096),
  ticketDate TIMESTAMP, recordTimestamp TIMESTAMP);

CREATE TABLE objectchanges (
  changeId INTEGER PRIMARY KEY, objectId VARCHAR(64), objectId2 VARCHAR(64), objectType VARCHAR(64), changeType VARCHAR(16),
  property VARCHAR(255), userId VARCHAR(64), recordTimestamp TIMESTAMP);
CREATE INDEX objectchanges_object ON objectchanges (objectId);
