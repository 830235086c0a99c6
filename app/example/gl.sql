-- A made-up general ledger system (another system's database the user gives), for the data integration:
-- its balances come in to the cube, the cube's budgets go out to its budget table.
create table t_gl_balance (fid bigint primary key, org varchar(20), account varchar(20), period varchar(20), amount decimal(18,2));
insert into t_gl_balance values (1, 'E1', '6601', 'M01', 100), (2, 'E1', '6602', 'M01', 40), (3, 'E2', '6601', 'M01', 70), (4, 'E9', '6601', 'M01', 5);
create table t_gl_budget (fid bigint primary key, org varchar(20), account varchar(20), period varchar(20), amount decimal(18,2));
