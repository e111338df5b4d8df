-- 示例表person
create table if not exists person (
	id varchar(32) primary key,
	name varchar(100),
	age integer
);
