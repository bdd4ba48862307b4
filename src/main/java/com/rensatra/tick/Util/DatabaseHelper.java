/*
 * Keeps a per-user SQLite database with four text-only tables: the user's account row and saved
 * scrip, the scrip and contract lists, and the load dates of those lists. Inserts and clears write
 * the tables, and loadScripCache and loadContractCache read them back into the shared AppState
 * collections. The database name comes from AppState.clientCode when the helper is built, so
 * clientCode must be set before construction. Account writes key on that same value.
 */
package com.rensatra.tick.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rensatra.tick.model.Pair;
import com.rensatra.tick.model.Quote;
import com.rensatra.tick.model.TickRecord;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper
{

    /**
     * Read at each construction, so each login's clientCode names that user's own database.
     */
    private static String dbName()
    {
        // Spaces become underscores in both parts: for clientCode "ab c" the name ends in "ab_c",
        // and an empty clientCode leaves only the fixed prefix.
        return "Tradedesk".replace(" ", "_") + AppState.clientCode.replace(" ", "_");
    }

    /**
     * Table and column names used to build every statement below; scripColumn and scripNameColumn
     * share the text "scrip" but belong to different tables.
     */
    private String accountTable = "account";
    private String accNumberColumn = "accNumber";
    private String accNameColumn = "accName";
    private String userIdColumn = "userID";
    private String scripColumn = "scrip";
    private String scripDataTable = "tbl_scrip_data";
    private String marketNameColumn = "market_name";
    private String scripNameColumn = "scrip";
    private String symbolNameColumn = "symbol_name";
    private String sectorNameColumn = "sector_name";
    private String contractTable = "tbl_contract_data";
    private String contractColumn = "contract";
    private String typeColumn = "type";
    private String exchangeColumn = "exchange";
    private String maturityMYColumn = "maturityMY";
    private String maturityDateColumn = "maturityDate";
    private String dateColumn = "date";
    private String lastLoadDateTable = "tbl_last_load_date";
    private String loadDateScripColumn = "load_date_scrip";
    private String loadDateContractColumn = "load_date_contract";
    private String loadDateTimeScripColumn = "load_date_time_scrip";

    public DatabaseHelper(Context context)
    {
        // Version 11: when a stored database has a lower version, onUpgrade runs and drops every
        // table, so raising this number wipes all cached lists and accounts.
        super(context, dbName(), null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {

        // No table has a key or unique constraint, so repeated inserts add duplicate rows instead
        // of replacing them.
        String createAccountSQL = "CREATE TABLE " +
                accountTable + "(" +
                userIdColumn  + " TEXT,"
                + accNumberColumn + " TEXT,"
                + accNameColumn + " TEXT,"
                + scripColumn + " TEXT" + ")";

        // loadScripCache reads these columns by index in this order: market, code, name, sector.
        String createScripSQL = "CREATE TABLE " +
                scripDataTable + "(" +
                marketNameColumn  + " TEXT,"
                + scripNameColumn + " TEXT,"
                + symbolNameColumn + " TEXT,"
                + sectorNameColumn + " TEXT" + ")";

        // Index 1 is the contract date and index 2 the scrip date-time, as getLoadDateFor reads
        // them.
        String createLastLoadSQL = "CREATE TABLE " +
                lastLoadDateTable + "(" +
                loadDateScripColumn  + " TEXT,"
                + loadDateContractColumn + " TEXT,"
                + loadDateTimeScripColumn + " TEXT" + ")";

        // loadContractCache reads these six columns back by index in this order.
        String createContractSQL = "CREATE TABLE " +
                contractTable + "(" +
                contractColumn  + " TEXT,"
                + typeColumn + " TEXT,"
                + exchangeColumn + " TEXT,"
                + maturityMYColumn + " TEXT,"
                + maturityDateColumn + " TEXT,"
                + dateColumn + " TEXT" + ")";

        db.execSQL(createAccountSQL);
        db.execSQL(createScripSQL);
        db.execSQL(createLastLoadSQL);
        db.execSQL(createContractSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + accountTable);
        db.execSQL("DROP TABLE IF EXISTS " + scripDataTable);
        db.execSQL("DROP TABLE IF EXISTS " + lastLoadDateTable);
        db.execSQL("DROP TABLE IF EXISTS " + contractTable);
        // Recreates empty tables, so the load-date table has no row afterwards and getLoadDateFor
        // returns "" until resetLoadDates seeds it.
        onCreate(db);
    }

    public void insertAccount(Pair pair)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cValues = new ContentValues();
        // The row is keyed by the current AppState.clientCode, not by any argument, and its saved
        // scrip is empty.
        cValues.put(userIdColumn, AppState.clientCode);
        cValues.put(accNumberColumn, pair.getFirst());
        cValues.put(accNameColumn, pair.getSecond());
        cValues.put(scripColumn, "");
        db.insert(accountTable, null, cValues);
    }


    public int updateAccount(Pair pair)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put(userIdColumn, AppState.clientCode);
        newValues.put(accNumberColumn, pair.getFirst());
        newValues.put(accNameColumn, pair.getSecond());
        newValues.put(scripColumn, "");
        // Matches on the current AppState.clientCode, not on the pair, and clears the scrip column to
        // an empty string.
        return db.update(accountTable, newValues, userIdColumn + " = ?",
                new String[] { String.valueOf(AppState.clientCode) });
    }

    public Pair getAccount(String userID)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        Pair returnPair = new Pair();

        Cursor cursor = db.query(accountTable, new String[] { accNumberColumn,
                        accNameColumn }, userIdColumn + "=?",
                new String[] { String.valueOf(userID)}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        try
        {
            returnPair = new Pair(cursor.getString(0), cursor.getString(1));
        }
        catch(Exception e)
        {
            Utilities.logException(e);
        }

        return returnPair;
    }

    public String getScrip(String userID)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String scrip = "";

        Cursor cursor = db.query(accountTable, new String[] { accNumberColumn,
                        accNameColumn, scripColumn }, userIdColumn + "=?",
                new String[] { String.valueOf(userID)}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        try
        {
            // Index 2 of the projection is the scrip column; an empty result returns "" through
            // the same caught exception as in getAccount.
            scrip = cursor.getString(2);
        }
        catch(Exception e)
        {
            Utilities.logException(e);
        }

        return scrip;
    }

    public void insertAccountWithScrip(Pair pair, String scrip)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cValues = new ContentValues();
        // Works like insertAccount but stores the given scrip instead of an empty one.
        cValues.put(userIdColumn, AppState.clientCode);
        cValues.put(accNumberColumn, pair.getFirst());
        cValues.put(accNameColumn, pair.getSecond());
        cValues.put(scripColumn, scrip);
        db.insert(accountTable, null, cValues);
    }

    public int updateAccountWithScrip(Pair pair, String scrip)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put(userIdColumn, AppState.clientCode);
        newValues.put(accNumberColumn, pair.getFirst());
        newValues.put(accNameColumn, pair.getSecond());
        newValues.put(scripColumn, scrip);
        // Logs the number of rows whose userID equals AppState.clientCode after the new values are
        // written.
        Utilities.log("These Rows are affected from updateScrip Operation: " + db.update(accountTable, newValues, userIdColumn + " = ?",
                new String[] { String.valueOf(AppState.clientCode) }));
        return db.update(accountTable, newValues, userIdColumn + " = ?",
                new String[] { String.valueOf(AppState.clientCode) });
    }

    /**
     * Looks up by username but inserts or updates keyed on AppState.clientCode, so the two must match
     * for the check to be meaningful.
     */
    public void saveAccountWithScrip(Pair pair, String username)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor accCheckCursor = db.rawQuery("Select * from " + accountTable + " where userID=?",
                new String[] { String.valueOf(username) });

        // With no row, the account goes in with an empty scrip. With a row, the stored scrip is
        // read back with getScrip and written again, so only the account number and name change.
        if(accCheckCursor.getCount() == 0)
            insertAccount(pair);
        else
            updateAccountWithScrip(pair, getScrip(username));
    }

    public void saveAccountByUser(String username, String scrip)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor accCheckCursor = db.rawQuery("Select * from " + accountTable + " where userID=?",
                new String[] { String.valueOf(username) });
        // Reads the stored account first so the write keeps it and only the scrip changes; when
        // there is no row, this is the default Pair from getAccount.
        Pair scripPair = getAccount(username);

        // Inserts for a user without a row; otherwise updates every row matching
        // AppState.clientCode.
        if(accCheckCursor.getCount() == 0)
            insertAccountWithScrip(scripPair, scrip);
        else
            updateAccountWithScrip(scripPair, scrip);
    }

    public void insertScrip(String marketName, String scripName, String symbolName, String sectorName)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cVal = new ContentValues();
            cVal.put(marketNameColumn, marketName);
            cVal.put(scripNameColumn, scripName);
            cVal.put(symbolNameColumn, symbolName);
            cVal.put(sectorNameColumn, sectorName);
            // The result of insert is not checked, and any exception is printed and swallowed, so
            // the caller cannot tell that an insert failed.
            db.insert(scripDataTable, null, cVal);
            // Each call ends by closing the database; the next getWritableDatabase call reopens
            // it.
            db.close(); // Closing database connection
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void insertContract(String contract, String type, String exchange, String maturityMY, String maturityDate,
                               String date)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cVal = new ContentValues();
            cVal.put(contractColumn, contract);
            cVal.put(typeColumn, type);
            cVal.put(exchangeColumn, exchange);
            cVal.put(maturityMYColumn, maturityMY);
            cVal.put(maturityDateColumn, maturityDate);
            cVal.put(dateColumn, date);
            // Failures here are likewise printed and not passed to the caller.
            db.insert(contractTable, null, cVal);
            db.close(); // Closing database connection
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void clearContracts()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties the table without touching the load dates, so the stored contract load date
        // still holds its last value.
        db.execSQL("delete from "+ contractTable);
    }

    public void clearScripData()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from "+ scripDataTable);
    }

    public void loadScripCache()
    {
        String selectQuery = "SELECT * FROM " + scripDataTable;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // All six scrip collections are cleared first, so a reload replaces the earlier cache
        // instead of merging with it; an empty table leaves them all empty.
        AppState.scripNames.clear();
        AppState.scripKeys.clear();
        AppState.scripList.clear();
        AppState.scripByKey.clear();
        AppState.scripListsByMarket.clear();
        AppState.scripListsBySector.clear();

        if (cursor.moveToFirst()) {
            do
            {
                Quote scrip = new Quote();
                // Example row (M, ABC, Abc Ltd, Bank): code ABC goes to scripNames, ABC:M goes to
                // scripKeys, and the quote joins the lists under market M and sector Bank.
                scrip.setMarket(cursor.getString(0));
                scrip.setCode(cursor.getString(1));
                scrip.setName(cursor.getString(2));
                scrip.setSector(cursor.getString(3));
                AppState.scripList.add(scrip);
                // scripNames and scripKeys are TreeSets, so they stay sorted and hold each value
                // once, while scripList keeps every row.
                AppState.scripNames.add(scrip.getCode());
                AppState.scripKeys.add(scrip.getCode() + ":" + scrip.getMarket());
                // The first quote of a market creates that market's list, and later quotes append
                // to it; sectors follow the same rule below.
                if(AppState.scripListsByMarket.containsKey(scrip.getMarket()))
                {
                    AppState.scripListsByMarket.get(scrip.getMarket()).add(scrip);
                }
                else
                {
                    ArrayList<Quote> newScripList = new ArrayList<>();
                    newScripList.add(scrip);
                    AppState.scripListsByMarket.put(scrip.getMarket(), newScripList);
                }
                if(AppState.scripListsBySector.containsKey(scrip.getSector()))
                {
                    AppState.scripListsBySector.get(scrip.getSector()).add(scrip);
                }
                else
                {
                    ArrayList<Quote> newScripList = new ArrayList<>();
                    newScripList.add(scrip);
                    AppState.scripListsBySector.put(scrip.getSector(), newScripList);
                }
                // Keyed by getCodeAndMarket; a later row with the same key replaces the earlier
                // one in this map only.
                AppState.scripByKey.put(scrip.getCodeAndMarket(), scrip);
            }
            while(cursor.moveToNext());
        }

        cursor.close();
        db.close();
    }

    public void loadContractCache()
    {
        String selectQuery = "SELECT * FROM " + contractTable;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Clears the three contract collections first, as loadScripCache does for scrips.
        AppState.contractList.clear();
        AppState.contractNames.clear();
        AppState.contractKeys.clear();

        if (cursor.moveToFirst()) {
            do
            {
                TickRecord ticker = new TickRecord();
                // Table columns contract, type, exchange, maturityMY, maturityDate, date fill the
                // fields of those names in order, date as the raw date.
                ticker.setContract(cursor.getString(0));
                ticker.setType(cursor.getString(1));
                ticker.setExchange(cursor.getString(2));
                ticker.setMaturityMY(cursor.getString(3));
                ticker.setMaturityDate(cursor.getString(4));
                ticker.setRawDate(cursor.getString(5));
                AppState.contractNames.add(ticker.getContract());
                // Contract XYZ gives the key XYZ:FUT; every contract gets the FUT tag here,
                // whatever its type column holds.
                AppState.contractKeys.add(ticker.getContract() + ":FUT");
                AppState.contractList.add(ticker);
            }
            while(cursor.moveToNext());
        }

        cursor.close();
        db.close();
    }

    public int countContracts()
    {
        String countQuery = "SELECT COUNT(*) FROM " + contractTable;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = 0;
        // COUNT(*) always yields one row, so cnt is 0 only for an empty table.
        if (cursor.moveToFirst())
            cnt = cursor.getInt(0);
        cursor.close();
        return cnt;
    }

    public void resetLoadDates()
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            // Deletes before inserting, so the table holds exactly one row, which the two setters
            // below update in place.
            db.execSQL("delete from " + lastLoadDateTable);
            ContentValues cVal = new ContentValues();
            // Fixed starting values, stored as text; nothing here parses them as dates.
            cVal.put(loadDateScripColumn, "30/10/2015");
            cVal.put(loadDateContractColumn, "30/10/2015");
            cVal.put(loadDateTimeScripColumn, "2015-01-25 1:00:00.000");
            db.insert(lastLoadDateTable, null, cVal);
            db.close(); // Closing database connection
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setLoadDateContract(String loadDate)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            // Updates every row of the load-date table. If resetLoadDates has never seeded it, no
            // row matches and the date is not stored.
            db.execSQL("update " + lastLoadDateTable + " set " + loadDateContractColumn + " = ?",
                    new Object[] { String.valueOf(loadDate) });
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    public void setLoadDateTimeScrip(String loadDate)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            // Same single-row rule as setLoadDateContract.
            db.execSQL("update " + lastLoadDateTable + " set " + loadDateTimeScripColumn + " = ?",
                    new Object[] { String.valueOf(loadDate) });
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    // "scrip" reads the scrip load date-time, "contract" the contract load date
    public String getLoadDateFor(String type)
    {
        String loadDate = "";
        String selectQuery = "SELECT * FROM " + lastLoadDateTable;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do
            {
                // Every row is visited and the last one wins; a type other than scrip or contract
                // returns "".
                if(type.equalsIgnoreCase("scrip"))
                    loadDate = cursor.getString(2);
                else if(type.equalsIgnoreCase("contract"))
                    loadDate = cursor.getString(1);
            }
            while(cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return loadDate;
    }

    public void logAccounts(String username)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor accCheckCursor = db.rawQuery("Select * from " + accountTable + " where userID=?",
                new String[] { String.valueOf(username) });

        if (accCheckCursor.moveToFirst()) {
            do
            {
                // Columns 0 to 2 are userID, accNumber and accName, in table order.
                Utilities.log("Username: " + accCheckCursor.getString(0) + " AccountNo: " + accCheckCursor.getString(1) +
                        " AccountName: " + accCheckCursor.getString(2));
            }
            while(accCheckCursor.moveToNext());
            accCheckCursor.close();
        }
    }

}
