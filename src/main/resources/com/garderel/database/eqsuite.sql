-- The eqsuite database's core tables, which no class creates itself (MySQL dialect).
-- Loaded on a connected SeisDB with runScript("/com/garderel/database/eqsuite.sql").
-- The tables that the code creates itself (health, eventNetwork, networks, triggers...) are not here.
-- Column order matters: location, site and event are read by position from "select *",
-- and locationarrival, locationarrivaldeferred and locationcomments take inserts without a column list.

CREATE TABLE IF NOT EXISTS event (
  eventCode int NOT NULL PRIMARY KEY,
  bestLocationCode int,
  eventName varchar(80)
);

CREATE TABLE IF NOT EXISTS location (
  locationCode int NOT NULL PRIMARY KEY,
  eventCode int,
  dateOfEvent datetime,
  eventms int,
  eventmsUncertainty int,
  longitude double,
  longitudeUncertainty double,
  latitude double,
  latitudeUncertainty double,
  depth double,
  depthUncertainty double,
  depthRestraint varchar(2),
  initials varchar(4),
  authority varchar(4),
  locationDate datetime,
  checked boolean,
  accuracyCode varchar(10),
  placeName varchar(80),
  sdArrivalResiduals double,
  programName varchar(40),
  distanceToNearestSg double,
  nearestSgSite varchar(10),
  gapAngle double,
  numberSg int,
  numberOfArrivals int,
  earthModel varchar(40),
  sourceType varchar(2),
  dependence varchar(2),
  quality varchar(2),
  effect varchar(2),
  revision int,
  localTimeOffset double,
  locationMagnitude double,
  locationMagnitudeType varchar(4),
  maximumObservedIntensity double
);

CREATE TABLE IF NOT EXISTS arrival (
  arrivalCode int NOT NULL PRIMARY KEY,
  site varchar(5),
  arrivalDate datetime,
  waveformURL varchar(255),
  arrivalType varchar(10),
  arrivalms int,
  arrivalmsUncertainty int,
  frequency double,
  frequencyUncertainty double,
  peakAmplitude double,
  peakUnits varchar(8),
  peakUncertainty double,
  initials varchar(4),
  authority varchar(4),
  pickDate datetime,
  motion varchar(1),
  onset varchar(1),
  network int DEFAULT 0
);

CREATE TABLE IF NOT EXISTS locationarrival (
  locationCode int NOT NULL,
  arrivalCode int NOT NULL
);

CREATE TABLE IF NOT EXISTS locationarrivaldeferred (
  locationCode int NOT NULL,
  arrivalCode int NOT NULL
);

CREATE TABLE IF NOT EXISTS locationcomments (
  locationCode int NOT NULL,
  htmlComment text
);

CREATE TABLE IF NOT EXISTS locationmagnitudes (
  locationCode int NOT NULL,
  source varchar(8),
  sgStation varchar(5),
  magnitudeCalcDate datetime,
  magnitudeType varchar(4),
  magValue double,
  uncertainty double,
  attribute1 double,
  attribute1Uncertainty double,
  attribute2 double,
  attribute2Uncertainty double,
  comment varchar(255),
  equation varchar(255),
  active boolean
);

CREATE TABLE IF NOT EXISTS site (
  site varchar(5) NOT NULL PRIMARY KEY,
  longitude double,
  latitude double,
  elevation double,
  sensitivityFactor1 double,
  sensitivityFactor2 double,
  startdate datetime,
  endDate datetime,
  operator varchar(40),
  owner varchar(40),
  location varchar(80),
  automatic boolean DEFAULT false
);

CREATE TABLE IF NOT EXISTS authsite (
  sitecode varchar(5) NOT NULL,
  authcode varchar(10) NOT NULL
);

CREATE TABLE IF NOT EXISTS authnetwork (
  networkcode int NOT NULL,
  authcode varchar(10) NOT NULL
);

CREATE TABLE IF NOT EXISTS places (
  Name varchar(80),
  Admin1 varchar(80),
  Country varchar(80),
  Class int,
  Longitude double,
  Latitude double,
  ID1 int NOT NULL AUTO_INCREMENT PRIMARY KEY
);

-- Alert administration

CREATE TABLE IF NOT EXISTS authorities (
  authName varchar(80),
  shortName varchar(10),
  smsNum varchar(255),
  email varchar(255),
  timezone varchar(40),
  src boolean DEFAULT false
);

CREATE TABLE IF NOT EXISTS assets (
  _Id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  assetName varchar(80),
  latitude double,
  longitude double,
  groupId int,
  authShortName varchar(10),
  risk float,
  type varchar(2),
  areaId int,
  region int,
  showOnTemplate boolean,
  minMmi double
);

CREATE TABLE IF NOT EXISTS areaCoOrdinates (
  areaId int NOT NULL,
  latitude double,
  longitude double,
  _id int NOT NULL AUTO_INCREMENT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS `groups` (
  groupName varchar(80),
  authShortName varchar(10),
  groupId int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  outcomes varchar(255)
);

CREATE TABLE IF NOT EXISTS generalgroups (
  authShortName varchar(10),
  groupId int
);

CREATE TABLE IF NOT EXISTS outcomes (
  intensity float,
  maxIntensity float,
  outcome varchar(255),
  outcomeId int
);

CREATE TABLE IF NOT EXISTS regions (
  regionId int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  regionName varchar(80),
  groupId int
);

CREATE TABLE IF NOT EXISTS tasks (
  taskId int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dependsOn varchar(80),
  groupId int,
  authShortName varchar(10),
  thresholdType varchar(20),
  threshold float,
  maxThreshold float,
  priority float,
  message text,
  smsMsg varchar(255),
  showAssets boolean,
  template varchar(40),
  title varchar(80),
  templateId int,
  src boolean DEFAULT false
);

CREATE TABLE IF NOT EXISTS templates (
  authShortName varchar(10),
  templateName varchar(80),
  minMmi int,
  type varchar(20),
  templateId int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  recipient varchar(255),
  subject varchar(255),
  templateSubject varchar(255),
  emails text,
  fax varchar(255),
  tasks boolean,
  inspections boolean,
  general boolean,
  specificOut boolean,
  peakAcc boolean,
  minAcc float,
  kml boolean,
  groupId int
);

CREATE TABLE IF NOT EXISTS registration (
  productKey varchar(40) NOT NULL PRIMARY KEY,
  available boolean,
  name varchar(80),
  AllocatedTo varchar(80),
  email varchar(80),
  company varchar(80),
  product varchar(40),
  version varchar(20),
  date datetime
);
