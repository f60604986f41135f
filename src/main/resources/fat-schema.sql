-- The FAT database's domtune table, as far as DOMNames reads it.
CREATE DATABASE IF NOT EXISTS fat;
USE fat;
CREATE TABLE IF NOT EXISTS domtune (
  mbid        VARCHAR(16) NOT NULL PRIMARY KEY,
  thedomid    VARCHAR(16),
  thename     VARCHAR(64),
  location    VARCHAR(32),
  explanation VARCHAR(255)
);
