-- The database and user of db.properties; run as the server's root user.
CREATE DATABASE IF NOT EXISTS medico;
CREATE USER IF NOT EXISTS 'medico'@'localhost' IDENTIFIED BY 'medico';
CREATE USER IF NOT EXISTS 'medico'@'%' IDENTIFIED BY 'medico';
GRANT ALL PRIVILEGES ON medico.* TO 'medico'@'localhost';
GRANT ALL PRIVILEGES ON medico.* TO 'medico'@'%';
