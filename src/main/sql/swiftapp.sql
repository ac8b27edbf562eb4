-- The prepopulated database that SwiftDbHelper copies from the asset swiftapp.db on first start.
-- It holds only the tables the app reads but never creates; SwiftDbHelper drops and recreates
-- every other table and view after the copy. The build turns this file into
-- target/assets/swiftapp.db with sqlite3.

-- The signed-in user; UserService inserts the row after sign-in.
create table User(
    UserId bigint not null primary key,
    SubId text null,
    Username text null,
    AccCode text null,
    DispName text null,
    FName text null,
    MName text null,
    LName text null,
    PhoneNbr text null,
    Status integer null,
    CrtDt text null,
    ModDt text null
);

-- The user's RSA key pair and the server's public key, as decimal strings.
create table UserSecKey(
    PrivMod text not null,
    PrivExp text not null,
    PubMod text not null,
    PubExp text not null,
    SvrPubMod text not null,
    SrvPubExp text not null
);

-- List sort settings. SetType 1: Value1 is the management list sort, Value2 the history list
-- sort (Codes.UpdateKind codes). Values are UserService's defaults.
create table UserSetting(
    SetType integer not null primary key,
    Value1 text null,
    Value2 text null
);
insert into UserSetting(SetType, Value1, Value2) values (1, '3', '0');
insert into UserSetting(SetType, Value1, Value2) values (2, '0', '0');

-- Zip codes: Tz is a java.util.TimeZone id, Dst tells whether the zone keeps daylight saving
-- time, and Zone is the id of the service zone (table Zone) the zip belongs to.
create table ZipCode(
    City text not null,
    State text not null,
    Zip text not null,
    Country text not null,
    Pref text not null,
    Ac text not null,
    Fips text not null,
    County text not null,
    Tz text not null,
    Dst text not null,
    Latitude real not null,
    Longitude real not null,
    Zone integer not null
);
insert into ZipCode values ('San Francisco', 'CA', '94109', 'US', 'P', '415', '06075', 'San Francisco', 'America/Los_Angeles', 'Y', 37.7917, -122.4186, 1);
insert into ZipCode values ('San Francisco', 'CA', '94103', 'US', 'P', '415', '06075', 'San Francisco', 'America/Los_Angeles', 'Y', 37.7725, -122.4147, 1);
insert into ZipCode values ('San Francisco', 'CA', '94110', 'US', 'P', '415', '06075', 'San Francisco', 'America/Los_Angeles', 'Y', 37.7484, -122.4156, 1);
insert into ZipCode values ('Seattle', 'WA', '98101', 'US', 'P', '206', '53033', 'King', 'America/Los_Angeles', 'Y', 47.6110, -122.3340, 2);
insert into ZipCode values ('Phoenix', 'AZ', '85004', 'US', 'P', '602', '04013', 'Maricopa', 'America/Phoenix', 'N', 33.4515, -112.0685, 3);
insert into ZipCode values ('Denver', 'CO', '80202', 'US', 'P', '303', '08031', 'Denver', 'America/Denver', 'Y', 39.7491, -104.9946, 4);
insert into ZipCode values ('Dallas', 'TX', '75201', 'US', 'P', '214', '48113', 'Dallas', 'America/Chicago', 'Y', 32.7878, -96.7995, 5);
insert into ZipCode values ('Chicago', 'IL', '60601', 'US', 'P', '312', '17031', 'Cook', 'America/Chicago', 'Y', 41.8858, -87.6181, 6);
insert into ZipCode values ('New York', 'NY', '10001', 'US', 'P', '212', '36061', 'New York', 'America/New_York', 'Y', 40.7506, -73.9972, 7);
insert into ZipCode values ('New York', 'NY', '10036', 'US', 'P', '212', '36061', 'New York', 'America/New_York', 'Y', 40.7603, -73.9897, 7);
insert into ZipCode values ('Boston', 'MA', '02108', 'US', 'P', '617', '25025', 'Suffolk', 'America/New_York', 'Y', 42.3576, -71.0651, 8);
insert into ZipCode values ('Miami', 'FL', '33131', 'US', 'P', '305', '12086', 'Miami-Dade', 'America/New_York', 'Y', 25.7634, -80.1886, 9);
insert into ZipCode values ('Anchorage', 'AK', '99501', 'US', 'P', '907', '02020', 'Anchorage', 'America/Anchorage', 'Y', 61.2166, -149.8761, 10);
insert into ZipCode values ('Honolulu', 'HI', '96813', 'US', 'P', '808', '15003', 'Honolulu', 'Pacific/Honolulu', 'N', 21.3117, -157.8580, 11);
