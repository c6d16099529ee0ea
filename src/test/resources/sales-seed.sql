-- A small star schema for the analysis (standin.Ords analyze SALES PRODUCTS,STORES,TIMES): the SALES fact with two
-- measures and a key into each dimension; PRODUCTS (product, subcategory, category), STORES (store, city, region,
-- country) and TIMES (day, month, quarter, year of 2024). The rows are generated; no foreign keys are declared.
CREATE TABLE products (prod_id NUMBER(6) PRIMARY KEY, prod_name VARCHAR2(50) NOT NULL,
  prod_subcategory VARCHAR2(50) NOT NULL, prod_category VARCHAR2(50) NOT NULL, prod_list_price NUMBER(8,2) NOT NULL);
INSERT INTO products SELECT x, 'Product ' || x,
  CASE MOD(TRUNC((x - 1) / 3), 8) WHEN 0 THEN 'Cameras' WHEN 1 THEN 'Phones' WHEN 2 THEN 'Shirts' WHEN 3 THEN 'Shoes'
    WHEN 4 THEN 'Coats' WHEN 5 THEN 'Lamps' WHEN 6 THEN 'Chairs' ELSE 'Tables' END,
  CASE WHEN x <= 6 THEN 'Electronics' WHEN x <= 15 THEN 'Clothing' ELSE 'Home' END,
  10 + MOD(x * 17, 90) + 0.99
  FROM SYSTEM_RANGE(1, 24);

CREATE TABLE stores (store_id NUMBER(6) PRIMARY KEY, store_name VARCHAR2(50) NOT NULL, city VARCHAR2(50) NOT NULL,
  region VARCHAR2(50) NOT NULL, country VARCHAR2(50) NOT NULL);
INSERT INTO stores SELECT x, 'Store ' || x,
  CASE TRUNC((x - 1) / 2) WHEN 0 THEN 'Boston' WHEN 1 THEN 'Chicago' WHEN 2 THEN 'Denver' WHEN 3 THEN 'Seattle'
    WHEN 4 THEN 'Toronto' ELSE 'Montreal' END,
  CASE WHEN x <= 4 THEN 'East' WHEN x <= 8 THEN 'West' ELSE 'Canada East' END,
  CASE WHEN x <= 8 THEN 'USA' ELSE 'Canada' END
  FROM SYSTEM_RANGE(1, 12);

CREATE TABLE times (time_id DATE PRIMARY KEY, day_name VARCHAR2(10) NOT NULL, calendar_month_desc VARCHAR2(8) NOT NULL,
  calendar_quarter_desc VARCHAR2(8) NOT NULL, calendar_year NUMBER(4) NOT NULL);
INSERT INTO times SELECT d, TO_CHAR(d, 'DAY'), TO_CHAR(d, 'YYYY-MM'), TO_CHAR(d, 'YYYY') || '-Q' || TO_CHAR(d, 'Q'),
  EXTRACT(YEAR FROM d)
  FROM (SELECT DATEADD(DAY, x - 1, DATE '2024-01-01') d FROM SYSTEM_RANGE(1, 366));

CREATE TABLE sales (prod_id NUMBER(6) NOT NULL, store_id NUMBER(6) NOT NULL, time_id DATE NOT NULL,
  quantity_sold NUMBER(4) NOT NULL, amount_sold NUMBER(10,2) NOT NULL);
INSERT INTO sales SELECT MOD(x, 24) + 1, MOD(TRUNC(x / 24) * 5, 12) + 1, DATEADD(DAY, MOD(x * 13, 366), DATE '2024-01-01'),
  MOD(x * 37, 50) + 1, (MOD(x * 37, 50) + 1) * (10 + MOD((MOD(x, 24) + 1) * 17, 90) + 0.99)
  FROM SYSTEM_RANGE(1, 600);
