create table UserIntegrityCheck (
	uuid_ VARCHAR(75),
	userIntegrityCheckId BIGINT not null primary key,
	companyId BIGINT,
	userId BIGINT,
	userName VARCHAR(75),
	createDate TIMESTAMP,
	modifiedDate TIMESTAMP,
	integrityHash VARCHAR(75),
	lastVerifiedDate TIMESTAMP,
	status INTEGER
);
