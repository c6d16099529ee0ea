-- Users of the stand-in database that a Mongo tenant serves as its databases.
CREATE USER SCOTT PASSWORD 'tiger';
CREATE USER HR PASSWORD 'hr';
