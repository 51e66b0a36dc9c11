-- Tables and columns that the module's raw SQL (and its table-mapped value classes) use, in their plainest form.
-- Loaded into the in-memory H2 database by the platform stand-in (kd.bos.db.impl.H2).

-- accounts
CREATE TABLE IF NOT EXISTS t_bd_account (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmasterid BIGINT DEFAULT 0,
    fnumber VARCHAR(255),
    faccounttableid BIGINT DEFAULT 0,
    fcreateorgid BIGINT DEFAULT 0,
    fctrlstrategy VARCHAR(10),
    fstatus VARCHAR(10),
    fisleaf VARCHAR(10),
    faccheck VARCHAR(10),
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_bd_account_u (
    fdataid BIGINT NOT NULL,
    fuseorgid BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS t_bd_accountusereg (
    fdataid BIGINT NOT NULL,
    fuseorgid BIGINT NOT NULL,
    fcreateorgid BIGINT DEFAULT 0,
    fadminorgid BIGINT DEFAULT 0,
    fctrlstrategy VARCHAR(10),
    fisassign VARCHAR(10),
    fassignorgid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_bd_accountexc (
    fdataid BIGINT NOT NULL,
    fuseorgid BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS t_bd_accountasstactitem (
    fid BIGINT NOT NULL,
    fasstactitemid BIGINT DEFAULT 0,
    fenaccheck VARCHAR(10),
    fisrequire VARCHAR(10)
);
-- the rows of entity bd_account_migrate (the source account id is text: srcaccount)
CREATE TABLE IF NOT EXISTS t_bd_account_migrate (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsrcaccountid VARCHAR(100),
    fmigratestatus VARCHAR(10),
    fmigrateresult VARCHAR(2000)
);
COMMENT ON TABLE t_bd_account_migrate IS 'entity:bd_account_migrate';

-- account books and their common assists
CREATE TABLE IF NOT EXISTS t_bd_accountbooks (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    forgid BIGINT DEFAULT 0,
    fbookstypeid BIGINT DEFAULT 0,
    faccounttableid BIGINT DEFAULT 0,
    fstartperiodid BIGINT DEFAULT 0,
    fisbizunit VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS t_bd_accountbooks_cae (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INTEGER DEFAULT 0,
    fcomassistid BIGINT DEFAULT 0,
    fisbalanced VARCHAR(10),
    fisrequired VARCHAR(10),
    fisreciprocal VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS t_bd_commonassist (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fvaluetype VARCHAR(10),
    fvaluesource VARCHAR(255),
    fassistanttype BIGINT DEFAULT 0
);

-- in-memory computing data versions: the rows of entity bd_imcversion (a new version starts RAW, status '0')
CREATE TABLE IF NOT EXISTS t_bd_imcdataversion (
    fid BIGINT NOT NULL PRIMARY KEY,
    facctableid BIGINT DEFAULT 0,
    fstatus VARCHAR(10) DEFAULT '0',
    fdesc VARCHAR(255) DEFAULT '',
    fdataurl VARCHAR(255) DEFAULT '',
    fdatamd5 VARCHAR(255) DEFAULT '',
    fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    fmodifytime TIMESTAMP
);
COMMENT ON TABLE t_bd_imcdataversion IS 'entity:bd_imcversion';

-- full-text ownership of voucher texts
CREATE TABLE IF NOT EXISTS t_bd_regtextinfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fregtext VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS t_bd_regtextownership (
    fid BIGINT NOT NULL,
    fownerrecid BIGINT NOT NULL
);

-- general ledger: opening balances, balances and their logs
CREATE TABLE IF NOT EXISTS t_gl_initbalance (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0,
    faccountid BIGINT DEFAULT 0,
    fisdeleted VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS t_gl_initacccurrent (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0,
    faccountid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_gl_reci_init_state (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0,
    faccountid BIGINT DEFAULT 0,
    fendinitperiod BIGINT DEFAULT 0,
    fisendinit VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS t_gl_balance (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    faccountid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_gl_acctbalance (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    faccountid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_gl_balance_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    faccountid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0,
    fcalculated VARCHAR(10)
);

-- general ledger: cash flow
CREATE TABLE IF NOT EXISTS t_gl_initcashflow (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0,
    fcfitemid BIGINT DEFAULT 0,
    ftabdelete VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS t_gl_cashflow (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0,
    fcfitemid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_gl_cashflow_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0,
    fcfitemid BIGINT DEFAULT 0,
    fcalculated VARCHAR(10)
);

-- general ledger: vouchers and their indexes
CREATE TABLE IF NOT EXISTS t_gl_voucher (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_gl_voucherentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fmaincfitemid BIGINT DEFAULT 0,
    fsuppcfitemid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_gl_tempvoucher_index (
    fid BIGINT NOT NULL PRIMARY KEY,
    fvoucherid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0,
    faccountid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_gl_tempvoucher_cf_index (
    fid BIGINT NOT NULL PRIMARY KEY,
    fvoucherid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0,
    fcashflowitemid BIGINT DEFAULT 0
);
COMMENT ON TABLE t_gl_tempvoucher_cf_index IS 'entity:gl_tempvoucher_cf_index';
-- cash-flow items: the organizations each item version is assigned to (use registrations)
CREATE TABLE IF NOT EXISTS t_gl_cashflowitem_u (
    fdataid BIGINT NOT NULL,
    fuseorgid BIGINT NOT NULL
);

-- manual tally bills
CREATE TABLE IF NOT EXISTS t_fr_manutalbill (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftallycompany BIGINT DEFAULT 0,
    fperiod BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_fr_manutalentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fmaincfitem BIGINT DEFAULT 0
);

-- parameters and metadata
CREATE TABLE IF NOT EXISTS t_fa_billparam (
    fid BIGINT NOT NULL PRIMARY KEY,
    fparam VARCHAR(255),
    fvalue VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS t_meta_bizapp (
    fid VARCHAR(255) NOT NULL PRIMARY KEY,
    fmasterid VARCHAR(255)
);
