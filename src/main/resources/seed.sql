-- What the program needs to start from nothing: the roles, the system user, the administrator
-- (sign-in administrator / administrator, see src/main/jetty/realm.properties) and the MSP
-- organisation's own account with its default site.
INSERT INTO AaaRole (NAME) VALUES ('SDAdmin'), ('SDAccountAdmin'), ('HelpdeskConfig'), ('CreateRequests');

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'administrator');
ALTER TABLE AaaUser ALTER COLUMN USER_ID RESTART WITH 100;
INSERT INTO AaaLogin (USER_ID, NAME) VALUES (1, 'system'), (2, 'administrator');
INSERT INTO SDUser (USERID, TYPEID, ISTECHNICIAN) VALUES (1, 1, TRUE), (2, 1, TRUE);
INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT 2, ROLE_ID FROM AaaRole;

INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (1, 'Base Site');
ALTER TABLE SDOrganization ALTER COLUMN ORG_ID RESTART WITH 100;
INSERT INTO SiteDefinition (SITEID) VALUES (1);
INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, DEFAULTSITEID, ISMSPORG) VALUES (1, 'MSP Organization', 1, TRUE);
ALTER TABLE AccountDefinition ALTER COLUMN ORG_ID RESTART WITH 100;
INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (1, 1);
INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (2, 1);

-- the global SMTP ports for basic (1) and OAuth (2) sign-in.
INSERT INTO MailPortDetails (PORTID, PORT, EMAILTYPE, AUTHTYPEID, TLSENABLED) VALUES
	(1, 25, 'smtp', 1, FALSE), (2, 465, 'smtps', 1, FALSE), (3, 587, 'smtp', 2, TRUE), (4, 465, 'smtps', 2, FALSE);
ALTER TABLE MailPortDetails ALTER COLUMN PORTID RESTART WITH 100;

-- approval states of requests (values of automation criteria 201)
MERGE INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) KEY (STATUSID) VALUES (1, 'Pending Approval'), (2, 'Approved'), (3, 'Denied'), (4, 'Approval Not Required');


-- the roles of the account operations, given to the administrator
MERGE INTO AaaRole (NAME) KEY (NAME) VALUES ('ViewAccounts'), ('CreateAccounts'), ('ModifyAccounts'), ('DeleteAccounts'), ('ViewSolutions'), ('EnableMaps');
MERGE INTO AaaUserRole (USER_ID, ROLE_ID) KEY (USER_ID, ROLE_ID) SELECT 2, ROLE_ID FROM AaaRole WHERE NAME IN ('ViewAccounts', 'CreateAccounts', 'ModifyAccounts', 'DeleteAccounts', 'ViewSolutions', 'EnableMaps');

-- the performance-monitoring schedule (enabled, every hour)
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (1, 'PerformanceMonitoringSchedule');
ALTER TABLE Schedule ALTER COLUMN SCHEDULE_ID RESTART WITH 100;
INSERT INTO Task_Input (SCHEDULE_ID, ADMIN_STATUS) VALUES (1, 3);
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD) VALUES (1, 3600);

-- the account modules, the one help desk, user types, the account fields and
-- the default account template (layout with the name and description fields).
INSERT INTO ModuleDefinition (MODULEID, MODULENAME) VALUES (1, 'account'), (2, 'subaccount');
ALTER TABLE ModuleDefinition ALTER COLUMN MODULEID RESTART WITH 100;
INSERT INTO HelpDeskDetails (HELPDESKID, NAME) VALUES (1, 'IT Help Desk');
ALTER TABLE HelpDeskDetails ALTER COLUMN HELPDESKID RESTART WITH 100;
INSERT INTO SDUserType (TYPEID, TYPENAME) VALUES (1, 'Technician'), (2, 'Requester'), (3, 'Contact'), (4, 'OrganizationUser');
INSERT INTO EntityFieldDefinition (FIELDID, CATEGORY, NAME, DISPLAYNAME, FIELD_TYPE) VALUES
	(1, 'account', 'name', 'Name', 'Single Line'), (2, 'account', 'description', 'Description', 'Multi Line'), (3, 'account', 'domain_name', 'Domain Name', 'Multi Select');
ALTER TABLE EntityFieldDefinition ALTER COLUMN FIELDID RESTART WITH 100;
INSERT INTO TemplateDefinition (TEMPLATEID, NAME, ENTITY_ID, ISDEFAULT, LAYOUTS) VALUES (1, 'Default Account Template', 1, TRUE,
	'[{"name":"Account","sections":[{"name":"Account Details","fields":[{"name":"name"},{"name":"description"}]}]}]');
ALTER TABLE TemplateDefinition ALTER COLUMN TEMPLATEID RESTART WITH 100;
