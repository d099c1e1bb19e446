create table ImportsRegistryEntry (
	registryEntryId LONG not null primary key,
	groupId LONG,
	companyId LONG,
	userId LONG,
	userName VARCHAR(75) null,
	createDate DATE null,
	modifiedDate DATE null,
	registryEntryOldId STRING null,
	registryEntryNewId STRING null,
	registryEntryClassPK LONG,
	registryEntryClassName VARCHAR(255) null,
	registryEntryTypeSettings TEXT null
);

create table CalendarData (
	calendarDataId LONG not null primary key,
	companyId LONG,
	groupId LONG,
	userId LONG,
	userName VARCHAR(75) null,
	createDate DATE null,
	modifiedDate DATE null,
	calendarBookingId LONG,
	latitude VARCHAR(75) null,
	longitude VARCHAR(75) null,
	address STRING null,
	addressName STRING null,
	addressDescription STRING null,
	imageUuid VARCHAR(75) null,
	typeSettings TEXT null
);
