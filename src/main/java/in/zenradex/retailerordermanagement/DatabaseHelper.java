/*
 * Keeps the app's local SQLite store of the logged-in user, beats, retailers, items and orders,
 * and hands query results to screens as delimiter-joined strings rather than objects. Login writes
 * the user row, sync inserts beats, retailers and items, and order screens check, insert and
 * update retail_order rows keyed by order date, beat id and retailer id. An order starts with
 * status 'no' and updateStatus sets it to 'yes'. clear_data later deletes 'yes' orders from
 * earlier days. Each method first fetches a handle into the shared db field.
 */
package in.zenradex.retailerordermanagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "retail_db_4.db";
    private final Context context;
    /**
     * Shared handle, reassigned from getReadableDatabase or getWritableDatabase at the start of
     * every method that touches the database.
     */
    SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        // Version 9 is passed to SQLiteOpenHelper. Raising it makes onUpgrade rebuild every table
        // on the next open, deleting all stored data including the logged-in user.
        super(context,DATABASE_NAME, null, 9); //----<<<<<<<====== Current VERSION
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // None of the five tables has a primary key or unique constraint, so repeated inserts are
        // stored as extra rows. Order rows are identified only by the combination of order_date,
        // beat_id and retail_id.
        String create_table = "CREATE TABLE user(user_name varchar(15), fmcode varchar(15), socode varchar(10), pass_word varchar(10), con_file_name varchar(50))";
        String sql_beat = "CREATE TABLE beat(beat_id INTEGER, beat_name varchar(60), fmcode varchar(15))";
        String sql_retail = "CREATE TABLE retail(retail_id INTEGER, shop_name varchar(50), contact_no varchar(10), address text, category varchar(5), beat_id INTEGER, fmcode varchar(50), status varchar(10))";
        String sql_item = "CREATE TABLE item(item_id INTEGER, short_name varchar(15), status varchar(10))";
        String sql_retail_order = "CREATE TABLE retail_order(order_date date, beat_id INTEGER, retail_id BIGINT, items text, quantity text, remark varchar(100),  status varchar(10))";
        db.execSQL(create_table);
        db.execSQL(sql_beat);
        db.execSQL(sql_retail);
        db.execSQL(sql_item);
        db.execSQL(sql_retail_order);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All five tables are dropped before onCreate recreates them, and oldVersion and
        // newVersion are not consulted.
        String sql_user = "DROP TABLE user";
        String sql_beat = "DROP TABLE beat";
        String sql_retail = "DROP TABLE retail";
        String sql_item = "DROP TABLE item";
        String sql_retail_order = "DROP TABLE retail_order";
        db.execSQL(sql_user);
        db.execSQL(sql_beat);
        db.execSQL(sql_retail);
        db.execSQL(sql_item);
        db.execSQL(sql_retail_order);
        onCreate(db);
    }

    /**
     * Empties all five tables but keeps their structure. Afterwards checkUserExist returns false,
     * which sends the app back to the login form.
     */
    public void clearDB(){
        db = this.getWritableDatabase();
        db.execSQL("DELETE FROM  user");
        db.execSQL("DELETE FROM beat");
        db.execSQL("DELETE FROM retail");
        db.execSQL("DELETE FROM item");
        db.execSQL("DELETE FROM retail_order");
    }

    /**
     * True when the user table holds at least one row, which is how the app decides a login is
     * already stored.
     */
    public boolean checkUserExist(){
        String[] col = new String[]{"user_name"};
        db = this.getReadableDatabase();
        Cursor cursor = db.query("user",col,null,null,null,null,null);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0){
            return true;
        }
        else{
            return false;
        }
    }

    public boolean addUser(String user_details, String password){
        // The login reply must hold four fields joined by ####, in the order name, fmcode, socode,
        // config file name. For example a####b####c####d fills the four columns, while fewer than
        // four parts throws on the array index before anything is written.
        String[] user_details_separated = user_details.split("####");
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_name",user_details_separated[0]);
        contentValues.put("fmcode",user_details_separated[1]);
        contentValues.put("socode",user_details_separated[2]);
        contentValues.put("con_file_name",user_details_separated[3]);
        // The password stored is the one the user typed, not a value from the reply.
        contentValues.put("pass_word",password);
        long add = db.insert("user",null,contentValues);
        if(add != -1){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Returns fmcode and socode of the first user row joined by a single #, read by column
     * positions 1 and 2 as created in onCreate. A user row must exist, because getString needs the
     * row moveToFirst lands on.
     */
    public String getUser(){
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from user",null);
        cursor.moveToFirst();
        String output = cursor.getString(1) + "#" + cursor.getString(2);
        cursor.close();
        return output;
    }

    public String getPass(){
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select pass_word from user",null);
        // The loop returns on the first row, so only the first user's value is read; with no user
        // row the empty string is returned. getConFile and getFmCode follow the same pattern.
        while(cursor.moveToNext()){
            String output = cursor.getString(0);
            cursor.close();
            return output;
        }
        cursor.close();
        return "";
    }

    public String getConFile(){
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select con_file_name from user",null);
        while(cursor.moveToNext()){
            String output = cursor.getString(0);
            cursor.close();
            return output;
        }
        cursor.close();
        return "";
    }

    public boolean addItem(String item_id, String short_name, String status){
        // Ids arrive as text and are parsed first, so a non-numeric id throws
        // NumberFormatException and nothing is inserted.
        int item_id_int = Integer.parseInt(item_id);
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("item_id",item_id_int);
        contentValues.put("short_name",short_name);
        contentValues.put("status",status);
        // insert returns -1 on failure, which is turned into false for the caller.
        long add_value = db.insert("item",null,contentValues);
        if(add_value != -1){
            return true;
        }
        else{
            return false;
        }
    }

    public boolean addBeat(String beat_id, String beat_name, String fmcode){
        int beat_id_int = Integer.parseInt(beat_id);
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("beat_id",beat_id_int);
        contentValues.put("beat_name",beat_name);
        contentValues.put("fmcode",fmcode);
        long add_value = db.insert("beat",null,contentValues);
        if(add_value != -1){
            return true;
        }
        else{
            return false;
        }
    }

    public boolean addRetail(String retail_id, String shop_name, String contact_no, String address, String category, String beat_id, String fmcode, String status){
        // Both ids must be numeric strings. beat_id ties the retailer to a beat, which getRetail
        // and getTodaysOrders use for lookup.
        int retail_id_int = Integer.parseInt(retail_id);
        int beat_id_int = Integer.parseInt(beat_id);
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("retail_id",retail_id_int);
        contentValues.put("shop_name",shop_name);
        contentValues.put("contact_no",contact_no);
        contentValues.put("address",address);
        contentValues.put("category",category);
        contentValues.put("beat_id",beat_id_int);
        contentValues.put("fmcode",fmcode);
        contentValues.put("status",status);
        long add_value = db.insert("retail",null,contentValues);
        if(add_value != -1){
            return true;
        }
        else{
            return false;
        }
    }

    public String getFmCode(){
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select fmcode from user",null);
        while(cursor.moveToNext()){
            String output = cursor.getString(0);
            cursor.close();
            return output;
        }
        cursor.close();
        return "";
    }

    /**
     * Builds one string with an entry per beat: the name, ' || ', the id, then '#'. For example,
     * beat 12 named North gives 'North || 12#'. The result is '' when there are no beats.
     */
    public String getBeat(){
        db= this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from beat",null);
        String output = "";
        while(cursor.moveToNext()){
            String beat_id = cursor.getString(0);
            String beat_name_with_id = cursor.getString(1) + " || " + beat_id;
            output = output + beat_name_with_id + "#";
        }
        cursor.close();
        return output;
    }

    public String getFms(){
        db= this.getReadableDatabase();
        // Returns each distinct fmcode found among the beats, each followed by '#'. getFmsCount
        // runs the same query but returns only the number of rows.
        Cursor cursor = db.rawQuery("Select DISTINCT(fmcode) from beat",null);
        String output = "";
        while(cursor.moveToNext()){
            output = output + cursor.getString(0) + "#";
        }
        cursor.close();
        return output;
    }

    public int getFmsCount(){
        db= this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select DISTINCT(fmcode) from beat",null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public String getRetail(String beat_id){
        System.out.println("beat  id is " + beat_id);
        // The id is parsed to an int before being concatenated into the SQL, so only a number
        // reaches the query text. Output uses the same 'name || id#' form as getBeat.
        int beat_id_int = Integer.parseInt(beat_id);
        db= this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from retail WHERE beat_id = " + beat_id_int ,null);
        String output = "";
        while(cursor.moveToNext()){
            String retail_id = cursor.getString(0);
            String retail_name_with_id = cursor.getString(1) + " || " + retail_id;
            output = output + retail_name_with_id + "#";
        }
        cursor.close();
        return output;
    }

    public String getBeatByFm(String fmCode){
        db= this.getReadableDatabase();
        // Uses the same output form as getBeat, limited to beats whose fmcode equals the bound
        // argument.
        Cursor cursor = db.rawQuery("Select * from beat WHERE fmcode = ?", new String[]{String.valueOf(fmCode)});
        String output = "";
        while(cursor.moveToNext()){
            String beat_id = cursor.getString(0);
            String beat_name_with_id = cursor.getString(1) + " || " + beat_id;
            output = output + beat_name_with_id + "#";
        }
        cursor.close();
        return output;
    }

    public boolean checkOrder(String beat_id, String retail_id, String order_date){
        // Both ids are parsed as ints, so non-numeric text throws before the query runs. The
        // result is true when at least one order exists for this date, beat and retailer.
        int beat_id_int = Integer.parseInt(beat_id);
        int retail_id_int = Integer.parseInt(retail_id);
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from retail_order WHERE order_date=? AND beat_id=? AND retail_id=?",
                new String[]{String.valueOf(order_date), String.valueOf(beat_id_int), String.valueOf(retail_id_int)});
        int count = cursor.getCount();
        cursor.close();
        System.out.println("Order ount is " + count);
        if (count != 0){
            return true;
        }
        else {
            return false;
        }
    }

    public String getAllItems(){
        db = this.getReadableDatabase();
        // Lists only items whose status is exactly 'ACTIVE', since SQLite's default comparison is
        // case-sensitive. Names are sorted and each is followed by '#'.
        Cursor cursor = db.rawQuery("Select short_name from item WHERE status='ACTIVE' ORDER BY(short_name)",null);
        String output = "";
        while(cursor.moveToNext()){
            output = output + cursor.getString(0) + "#";
        }
        cursor.close();
        return output;
    }

    public boolean addOrder(String order_date, String beat_id, String retail_id, String items, String quantity, String remark){
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("order_date",order_date);
        contentValues.put("beat_id",beat_id);
        contentValues.put("retail_id",retail_id);
        contentValues.put("items",items);
        contentValues.put("quantity",quantity);
        contentValues.put("remark",remark);
        // New orders always start with status 'no'. updateStatus later sets 'yes', and
        // getOrdersByDate and getTodaysOrders show 'no' as not uploaded or created.
        contentValues.put("status","no");
        long add_value = db.insert("retail_order",null,contentValues);
        if(add_value != -1){
            return true;
        }
        else{
            return false;
        }
    }

    public boolean updateOrder(String orderdate, String beatid, String retailid, String items, String quantity, String remark){
        db = this.getWritableDatabase();
        String whereNumberClause = "order_date=? AND beat_id=? AND retail_id=?";
        String[] whereArgs = new String[]{orderdate,beatid,retailid};
        ContentValues contentValues = new ContentValues();
        contentValues.put("items",items);
        contentValues.put("quantity",quantity);
        contentValues.put("remark",remark);
        // Replaces items, quantity and remark on every row matching date, beat and retailer,
        // leaving status unchanged. Returns false when no row matched.
        long updated_rows = db.update("retail_order",contentValues,whereNumberClause,whereArgs);
        if(updated_rows > 0){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Sets status 'yes' on matching orders, which lets clear_data delete them once their date is
     * before today.
     */
    public void updateStatus(String order_date, String beat_id, String retail_id){
        db= this.getWritableDatabase();
        Cursor cursor = db.rawQuery("UPDATE retail_order SET status = 'yes'  WHERE order_date=? AND beat_id=? AND retail_id=?",
                new String[]{String.valueOf(order_date), String.valueOf(beat_id), String.valueOf(retail_id)});
        // rawQuery only runs the statement once the cursor is touched
        cursor.getCount();
        cursor.close();
    }

    public String getOrderDetails(String order_date, String beat_id, String retail_id){
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select items, quantity, remark from retail_order WHERE order_date=? AND beat_id=? AND retail_id=?",
                new String[]{String.valueOf(order_date), String.valueOf(beat_id), String.valueOf(retail_id)});
        // Reads items, quantity and remark of the first matching order joined by '#'. A matching
        // order must exist, since getString needs the row moveToFirst lands on.
        cursor.moveToFirst();
        String output = cursor.getString(0) + "#" + cursor.getString(1) + "#" + cursor.getString(2);
        cursor.close();
        System.out.println(output);
        return output;
    }

    public void clear_data(){

        Calendar cal = Calendar.getInstance();  //Calendar Instance

        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added. Months and days below 10 get a leading
        // zero: month index 2 becomes '03' and day 7 becomes '07', giving zero-padded
        // year-month-day text.
        int month1 = cal.get(Calendar.MONTH);
        int month = month1+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String month_final;
        String day_final;
        if(month==10 || month==11 || month==12){
            month_final = String.valueOf(month);
        }
        else{
            month_final = "0" + String.valueOf(month);
        }
        if(day>9){
            day_final = String.valueOf(day);
        }
        else{
            day_final = "0" + String.valueOf(day);
        }
        System.out.println("Date  is " + year + "-" + month_final + "-" + day_final);
        String date = year + "-" + month_final + "-" + day_final;
        db = this.getWritableDatabase();
        // Because the date is zero-padded year-month-day text, '<' compares like dates. Only
        // uploaded 'yes' orders from earlier days are removed, while 'no' orders and today's
        // orders stay. moveToFirst makes the DELETE run, as the cursor is touched in updateStatus.
        Cursor cursor = db.rawQuery("DELETE FROM retail_order WHERE order_date < '" + date + "' AND status = 'yes'", null);
        cursor.moveToFirst();
        cursor.close();
    }

    public String getOrdersByDate(String date, String beatId){
        // Expects day, month and year separated by '/', reordered here to year-month-day to match
        // the stored order_date. Input without three parts throws on the array index.
        String[] str = date.split("/");
        String d = str[2] + "-" + str[1] + "-" + str[0];
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select retail_id, status from retail_order WHERE order_date=? AND beat_id=?",
                new String[]{d, String.valueOf(beatId)});
        String output = "";
        while(cursor.moveToNext()){
            String retail_id = cursor.getString(0);
            String status = cursor.getString(1);
            String status_final ;
            if(status.equalsIgnoreCase("no")){
                status_final = "Not Uploaded";
            }
            else{
                status_final = "Uploaded";
            }
            // Each order becomes 'shop || retail id || ( status )', with entries ended by '##'.
            // getShopName runs one extra query per row and gives '' for an unknown retailer.
            String retail_name = getShopName(retail_id);
            System.out.println("name is" + retail_name);
            String name_with_status = retail_name + " || " + retail_id + " || ( " + status_final +" )";
            output = output + name_with_status + "##";
        }
        cursor.close();
        System.out.println("Output value : " + output);
        return output;
    }

    public String getShopName(String retail_id){
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select shop_name from retail WHERE retail_id=?", new String[]{String.valueOf(retail_id)});
        String output = "";
        // If several retailers share the id, the last row's name wins; with no row the result
        // stays ''.
        while(cursor.moveToNext()){
            output = cursor.getString(0);
        }
        cursor.close();
        return output;
    }

    public String getTodaysOrders(){
        Calendar cal = Calendar.getInstance();  //Calendar Instance

        int year = cal.get(Calendar.YEAR);
        int month1 = cal.get(Calendar.MONTH);
        int month = month1+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String month_final;
        String day_final;
        if(month==10 || month==11 || month==12){
            month_final = String.valueOf(month);
        }
        else{
            month_final = "0" + String.valueOf(month);
        }
        if(day>9){
            day_final = String.valueOf(day);
        }
        else{
            day_final = "0" + String.valueOf(day);
        }
        System.out.println("Date  is " + year + "-" + month_final + "-" + day_final);
        String date = year + "-" + month_final + "-" + day_final;
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from beat",null);
        String output = "";
        // For every beat, each of its retailers is checked against today's orders. No order row
        // gives 'Pending', status 'no' gives 'Created', and anything else gives 'Uploaded', using
        // only the first matching row. Entries take the form 'beat |0| shop |0| status || ' and
        // are all concatenated.
        while(cursor.moveToNext()){
            String beat_id = cursor.getString(0);
            String beat_name = cursor.getString(1);
            Cursor retail_cursor = db.rawQuery("Select * from retail WHERE beat_id = " + beat_id ,null);
            while(retail_cursor.moveToNext()){
                String retail_id = retail_cursor.getString(0);
                String retail_name = retail_cursor.getString(1);
                Cursor order_cursor = db.rawQuery("Select status from retail_order WHERE order_date='" + date + "' AND beat_id='" + beat_id + "' AND retail_id='" + retail_id + "'",null);
                int order_count = order_cursor.getCount();
                String status = "";
                String status_final = "";
                if(order_count==0){
                    status = "Pending";
                }
                else{
                    order_cursor.moveToFirst();
                    status = order_cursor.getString(0);
                    if(status.equalsIgnoreCase("no")){
                        status_final = "Created";
                    }
                    else{
                        status_final = "Uploaded";
                    }
                    status = status_final;
                }
                order_cursor.close();
                output = output + beat_name + " |0| " + retail_name + " |0| " + status + " || " ;
            }
            retail_cursor.close();
        }
        cursor.close();
        System.out.println("Sent");
        return output;
    }
}
