-- Stands in for the portal database: the portal tables that the plug-in needs, a default user and two users.
create table User_ (userId BIGINT primary key, companyId BIGINT, defaultUser BOOLEAN, createDate TIMESTAMP, screenName VARCHAR(75), emailAddress VARCHAR(254), firstName VARCHAR(75), lastName VARCHAR(75), jobTitle VARCHAR(100), status INTEGER);
create table UserNotificationEvent (userNotificationEventId BIGINT primary key, userId BIGINT, type_ VARCHAR(200), payload VARCHAR(4000));
insert into User_ values (20100, 20097, true, '2026-01-05 09:00:00', 'default', 'default@example.com', '', '', '', 0);
insert into User_ values (20130, 20097, false, '2026-01-05 09:10:00', 'joe', 'joe@example.com', 'Joe', 'Bloggs', 'Engineer', 0);
insert into User_ values (20140, 20097, false, '2026-01-05 09:20:00', 'ann', 'ann@example.com', 'Ann', 'Smith', 'Manager', 0);
