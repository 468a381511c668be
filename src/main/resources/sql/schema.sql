-- Schema of the Data Management Tool (PostgreSQL 15 + PostGIS 3)
CREATE EXTENSION IF NOT EXISTS postgis;

-- PostGIS 3 renamed ST_Distance_Sphere; the program still calls it by its old name
CREATE OR REPLACE FUNCTION ST_Distance_Sphere(geometry, geometry) RETURNS double precision
	AS 'SELECT ST_DistanceSphere($1, $2)' LANGUAGE sql IMMUTABLE STRICT;

CREATE TABLE trips (
	trip_id serial PRIMARY KEY,
	name text NOT NULL,
	source text,
	file text
);

CREATE TABLE event_types (
	name text PRIMARY KEY
);

CREATE TABLE event_subtypes (
	name text NOT NULL,
	event_type text NOT NULL,
	PRIMARY KEY (event_type, name)
);

CREATE TABLE events (
	event_id serial PRIMARY KEY,
	date timestamp with time zone NOT NULL,
	latlng text,
	trip_id integer NOT NULL,
	description text,
	notes text,
	place_id text,
	type text,
	subtype text,
	store text,
	address text,
	city text,
	state text,
	zip text,
	country text,
	county text,
	location_type text,
	geom geometry(Geometry, 4326),
	end_time timestamp with time zone,
	geolatlng text,
	utc_offset text,
	rating text,
	duration double precision
);
