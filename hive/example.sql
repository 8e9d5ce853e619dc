-- One example of each job; run from the project's root:
--   stubs/hive -i hive/init.sql -f hive/example.sql

-- xml_query: a STRING array
SELECT xml_query("x/y", "<x><y>hello</y><z/><y>world</y></x>");
SELECT xml_query("fn:parse-xml($data)/x/y[@id = $v]",
                 struct("data", "<x><y id='1'>hello</y><z/><y id='2'>world</y></x>", "v", 1));
SELECT xml_query("for $y in x/y return serialize($y)", "<x><y>hello</y><z/><y>world</y></x>");
-- invalid XML: [] and an [OXHV0007] error in the log (Hive evaluates the constant call several times)
SELECT xml_query("x/y", "<x><y>hello</y></invalid");

-- xml_query_as_<type>: the first item cast to the type; NULL when empty or not castable
SELECT xml_query_as_string("x/y", "<x><y>hello</y><z/><y>world</y></x>"),
       xml_query_as_boolean("x/y castable as xs:double", "<x><y>one</y></x>"),
       xml_query_as_double("parse-xml($data)/x/y + $z", struct("data", "<x><y>12.4</y></x>", "z", 28.5)),
       xml_query_as_float("x/y", "<x><y>12.3</y></x>"),
       xml_query_as_int("x/y", "<x><y>123</y><y>456</y></x>"),
       xml_query_as_bigint("fn:round(x/y)", "<x><y>12.3</y></x>"),
       xml_query_as_smallint("parse-xml($data)/x/y + $z", struct("data", "<x><y>12</y></x>", "z", 30)),
       xml_query_as_tinyint("x/y", "<x><y>foo</y></x>");

-- xml_exists
SELECT xml_exists("x/y", "<x><y>123</y></x>"), xml_exists("x/z", "<x><y>123</y></x>");

-- xml_table: one row per item
SELECT xml_table("x/y", "<x><y><z>a</z><w>b</w></y><y><z>c</z></y></x>", struct("./z", "./w")) AS (z, w);

CREATE EXTERNAL TABLE IF NOT EXISTS comments (xml_str STRING)
  LOCATION '${env:PWD}/hive/data/comments';
SELECT t.id, t.usr, t.likes
  FROM comments LATERAL VIEW xml_table("comment", comments.xml_str,
                                       struct("./@id", "./@user", "fn:count(./like)")) t AS id, usr, likes;

-- A table over XML files: one row per c:item element
CREATE EXTERNAL TABLE IF NOT EXISTS items (id INT, name STRING, price DOUBLE, tag STRING)
  ROW FORMAT SERDE 'oracle.hadoop.xquery.hive.OXMLSerDe'
  STORED AS INPUTFORMAT 'oracle.hadoop.xquery.hive.OXMLInputFormat'
            OUTPUTFORMAT 'oracle.hadoop.xquery.hive.OXMLOutputFormat'
  LOCATION '${env:PWD}/hive/data/items'
  TBLPROPERTIES ("oxh-elements" = "c:item",
                 "oxh-namespace.c" = "http://example.org/catalog",
                 "oxh-column.tag" = "c:tag");
-- a fetch task, without a plan
SELECT * FROM items;
-- a MapReduce job, with a plan
SELECT tag, count(*), sum(price) FROM items GROUP BY tag;

-- A partitioned table: the partition year=2025 names its own elements
CREATE EXTERNAL TABLE IF NOT EXISTS orders (id INT, item INT)
  PARTITIONED BY (year INT)
  ROW FORMAT SERDE 'oracle.hadoop.xquery.hive.OXMLSerDe'
  STORED AS INPUTFORMAT 'oracle.hadoop.xquery.hive.OXMLInputFormat'
            OUTPUTFORMAT 'oracle.hadoop.xquery.hive.OXMLOutputFormat'
  LOCATION '${env:PWD}/hive/data/orders'
  TBLPROPERTIES ("oxh-elements" = "order");
ALTER TABLE orders ADD IF NOT EXISTS PARTITION (year = 2024) PARTITION (year = 2025);
ALTER TABLE orders PARTITION (year = 2025) SET SERDEPROPERTIES ("oxh-elements" = "sale");
SELECT * FROM orders;
SELECT o.year, count(*), collect_list(i.name)
  FROM orders o JOIN items i ON o.item = i.id GROUP BY o.year;

-- fn:doc reads a file added with ADD FILE, relative to the working directory: Hadoop links the
-- file there for a MapReduce task (a column argument keeps Hive from folding the call at compile time)
ADD FILE ${env:PWD}/hive/test.xml;
SET hive.fetch.task.conversion=none;
SELECT xml_query("fn:doc('test.xml')/x/y", xml_str) FROM comments LIMIT 1;

-- Writes are refused with [OXHV0021] (in the log of the failed task); the script stops here
INSERT INTO TABLE items VALUES (4, 'cap', 2.0, NULL);
