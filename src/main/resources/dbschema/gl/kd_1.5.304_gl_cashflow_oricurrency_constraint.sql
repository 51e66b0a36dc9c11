-- Cash-flow balances are kept per original currency: add the currency column where it is missing
-- and index it together with the balance keys.
ALTER TABLE t_gl_cashflow ADD COLUMN IF NOT EXISTS fcurrencyid BIGINT DEFAULT 0 NOT NULL;
CREATE INDEX IF NOT EXISTS idx_gl_cashflow_oricurrency ON t_gl_cashflow (forgid, fperiodid, fcfitemid, fcurrencyid);
