-- Seed data of the stand-in for Google BigQuery (project standin-project), loaded into H2 at start.
-- A dataset is an H2 schema. BigQuery types follow from the H2 column types: BIGINT INT64,
-- DOUBLE PRECISION FLOAT64, BOOLEAN BOOL, VARCHAR STRING, DATE DATE, TIMESTAMP DATETIME,
-- TIMESTAMP WITH TIME ZONE TIMESTAMP, TIME TIME, NUMERIC(38, 9) NUMERIC, VARBINARY BYTES;
-- an ARRAY column is REPEATED, a NOT NULL column REQUIRED, any other NULLABLE.
CREATE SCHEMA "sales";
CREATE SCHEMA "hr";

CREATE TABLE "sales"."products" (
  "id" BIGINT NOT NULL,
  "name" VARCHAR NOT NULL,
  "category" VARCHAR,
  "price_0" DOUBLE PRECISION,
  "price_1" DOUBLE PRECISION,
  "price_2" DOUBLE PRECISION,
  "in_stock" BOOLEAN,
  "weight" NUMERIC(38, 9),
  "launched" DATE,
  "tags" VARCHAR ARRAY,
  "thumbnail" VARBINARY);
INSERT INTO "sales"."products" VALUES
  (1, 'Kettle', 'kitchen', 19.5, 18.0, 17.25, TRUE, 1.25, DATE '2021-03-01', ARRAY['steel', 'electric'], X'0102'),
  (2, 'Toaster', 'kitchen', 29.0, 27.5, 26.0, FALSE, 2.5, DATE '2020-11-15', ARRAY['electric'], X'03'),
  (3, 'Lamp', 'living', 15.0, 15.0, 14.0, TRUE, 0.8, DATE '2022-06-30', ARRAY[], NULL),
  (4, 'Sofa', 'living', 499.0, 479.0, 459.0, TRUE, 42.125, DATE '2019-01-10', ARRAY['fabric', 'large', 'grey'], X'ff00'),
  (5, 'Rug', NULL, NULL, 80.0, NULL, NULL, NULL, NULL, ARRAY['wool'], NULL);

CREATE TABLE "sales"."regions" (
  "region_id" BIGINT NOT NULL,
  "name" VARCHAR NOT NULL,
  "country" VARCHAR);
INSERT INTO "sales"."regions" VALUES
  (0, 'North', 'FR'), (1, 'South', 'FR'), (2, 'East', 'DE'), (3, 'West', 'DE'), (4, 'Center', NULL);

-- 5000 orders: integer group-by columns and a FLOAT64 value with zeros and negative values.
CREATE TABLE "sales"."orders" (
  "order_id" BIGINT NOT NULL,
  "product_id" BIGINT NOT NULL,
  "region_id" BIGINT NOT NULL,
  "channel" BIGINT,
  "quantity" BIGINT,
  "amount" DOUBLE PRECISION,
  "ordered_at" TIMESTAMP WITH TIME ZONE,
  "shipped_at" TIMESTAMP,
  "pickup_time" TIME);
INSERT INTO "sales"."orders"
SELECT
  X,
  MOD(X, 5) + 1,
  MOD(X, 4),
  CASE WHEN MOD(X, 11) = 0 THEN NULL ELSE MOD(X, 3) END,
  MOD(X, 7) + 1,
  CASE WHEN MOD(X, 10) = 0 THEN 0 ELSE (MOD(X, 13) - 4) * 1.5 END,
  TIMESTAMP WITH TIME ZONE '2024-01-01 00:00:00+00' + X * INTERVAL '37' MINUTE,
  TIMESTAMP '2024-01-02 08:00:00' + X * INTERVAL '41' MINUTE,
  TIME '08:00:00' + MOD(X, 600) * INTERVAL '1' MINUTE
FROM SYSTEM_RANGE(1, 5000);

CREATE TABLE "hr"."employees" (
  "id" BIGINT NOT NULL,
  "name" VARCHAR NOT NULL,
  "department_id" BIGINT,
  "salary" NUMERIC(38, 9),
  "hired" DATE NOT NULL,
  "last_login" TIMESTAMP WITH TIME ZONE,
  "active" BOOLEAN NOT NULL,
  "scores" DOUBLE PRECISION ARRAY,
  "badge" VARBINARY);
INSERT INTO "hr"."employees" VALUES
  (1, 'Alice', 10, 5200.5, DATE '2018-04-01', TIMESTAMP WITH TIME ZONE '2024-05-01 09:15:00+00', TRUE, ARRAY[4.5, 3.0], X'a1'),
  (2, 'Bob', 10, 4100, DATE '2019-09-15', NULL, TRUE, ARRAY[2.5], NULL),
  (3, 'Chloe', 20, 6100.25, DATE '2017-01-20', TIMESTAMP WITH TIME ZONE '2024-04-28 17:40:30.5+00', FALSE, ARRAY[], X'c3'),
  (4, 'Dan', NULL, NULL, DATE '2023-02-01', NULL, TRUE, ARRAY[1.0, 2.0, 3.0], NULL);

CREATE TABLE "hr"."departments" (
  "department_id" BIGINT NOT NULL,
  "name" VARCHAR NOT NULL,
  "budget" DOUBLE PRECISION);
INSERT INTO "hr"."departments" VALUES (10, 'Engineering', 1.5e6), (20, 'Sales', 8.0e5), (30, 'Legal', NULL);

CREATE TABLE "hr"."open_positions" (
  "position_id" BIGINT NOT NULL,
  "title" VARCHAR);
