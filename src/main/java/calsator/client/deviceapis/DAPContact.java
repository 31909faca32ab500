/*
 * Finds, adds and removes device contacts through the ContactsContract provider, with wrappers
 * that first ask for the contacts permission. find runs two queries: the first collects the ids of
 * contacts whose Data rows match the filter, and the second reads every Data row of those ids in
 * id order so populateContactArray can fold them into one ContactData per contact. add inserts a
 * raw contact and its name, phone and email rows in one batch, and remove deletes a contact by its
 * lookup key. The permission wrappers report -999999 when permission is refused, 1 on success and
 * 0 on failure.
 */
package calsator.client.deviceapis;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import calsator.client.core.listener.OnResultListener;
import calsator.client.permission.PermissionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAPContact {

   private static final Logger mLog = LoggerFactory.getLogger(DAPContact.class);

   private static final String ID                  = "id"         ;
   private static final String DISPLAY_NAME        = "displayName";
   private static final String PHONE_NUMBER        = "phoneNumbers";
   private static final String EMAIL               = "email"      ;
   /**
    * Maps result-field keys to provider column names; buildWhereClause reads the name, phone and
    * email entries.
    */
   private static final Map<String, String> dbMap  = new HashMap<>();

   static {
      dbMap.put(ID, ContactsContract.Data.CONTACT_ID);
      dbMap.put(DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME);
      dbMap.put(PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER);
      dbMap.put(EMAIL, ContactsContract.CommonDataKinds.Email.DATA1);
   }

   public static Serializable find(Context context, boolean hasEmail, String filter) throws Exception {
      boolean filtered = false;
      // A blank filter matches every contact with a phone number. Any other text is wrapped for a
      // substring LIKE, so "kim" becomes "%kim%".
      if (filter == null || filter.length() == 0) {
         filter = "";
      } else {
         filtered = true;
         filter = "%" + filter + "%";
      }

      WhereOptions where = buildWhereClause(filter, filtered);
      Cursor cur = context.getContentResolver().query
            (
            /* URI     */  ContactsContract.Data.CONTENT_URI
            /* PROJECT */, new String[] {ContactsContract.Data.CONTACT_ID}
            /* SELECT  */, where.getWhere()
            /* ARGS    */, where.getWhereArgs()
            /* ORDER   */, ContactsContract.Data.CONTACT_ID + " ASC"
            );

      Set<String> idSet = new HashSet<>();
      int columnIndex = -1;

      while (cur.moveToNext()) {
         // The column index is looked up once, on the first row, and then reused.
         if (columnIndex < 0) columnIndex = cur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
         // A contact has many Data rows, so the set keeps each contact id only once.
         idSet.add(cur.getString(columnIndex));
      }
      cur.close();

      where = buildIdClause(idSet, filter, filtered);
      // In the second pass all Data rows of the matched contacts are fetched, not just the rows
      // that matched, so each result gets its full name, phones and emails. A set is used because
      // several of these constants name the same generic data column. What a row's value means is
      // decided by its MIMETYPE, and columns are read by name, so their order does not matter.
      final Set<String> normalizedProjection = new HashSet<>();
      normalizedProjection.add(ContactsContract.Data.CONTACT_ID);
      normalizedProjection.add(ContactsContract.Data.MIMETYPE);
      normalizedProjection.add(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
      normalizedProjection.add(ContactsContract.CommonDataKinds.Phone.NUMBER);
      normalizedProjection.add(ContactsContract.CommonDataKinds.Phone.TYPE);
      // Email rows come back either way, since the id clause has no type filter;
      // populateContactArray skips them unless hasEmail is set.
      if (hasEmail) {
         normalizedProjection.add(ContactsContract.CommonDataKinds.Email.DATA);
         normalizedProjection.add(ContactsContract.CommonDataKinds.Email.TYPE);
      }

      String[] projection = normalizedProjection.toArray(new String[normalizedProjection.size()]);

      Cursor c = context.getContentResolver().query
            (
            /* URI     */  ContactsContract.Data.CONTENT_URI
            /* PROJECT */, projection
            /* SELECT  */, where.getWhere()
            /* ARGS    */, where.getWhereArgs()
            /* ORDER   */, ContactsContract.Data.CONTACT_ID + " ASC"
            );

      if (c == null) {
         mLog.error("ERROR: c == NULL");
         // permissionFind reports a null result as code 0.
         return null;
      }
      List<ContactData> contacts = populateContactArray(c, hasEmail);

      if (c != null && ! c.isClosed()) c.close();

      // populateContactArray returns an ArrayList, which is Serializable, so the cast holds.
      return (Serializable) contacts;
   }

   public static void add(Context context, AddContact addContact) throws Exception {
      ArrayList<ContentProviderOperation> ops = new ArrayList<>();

      // Operation 0 creates the raw contact with no account. Every later operation takes its
      // RAW_CONTACT_ID from operation 0's result through withValueBackReference, so this insert
      // must stay first in the list.
      ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
            .build());

      // Each detail row is added only when its field is non-null; a contact with no details still
      // gets a bare raw contact.
      if (addContact.hasName()) {
         ops.add(ContentProviderOperation
               .newInsert(ContactsContract.Data.CONTENT_URI)
               .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
               .withValue(ContactsContract.Data.MIMETYPE,
                          ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
               .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                          addContact.getFirstName())
               .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                          addContact.getLastName())
               .build());
      }

      if (addContact.hasMobile()) {
         ops.add(ContentProviderOperation
               .newInsert(ContactsContract.Data.CONTENT_URI)
               .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
               .withValue(ContactsContract.Data.MIMETYPE,
                          ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
               .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                          ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
               .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                          addContact.getMobile())
               .build());
      }

      if (addContact.hasHome()) {
         ops.add(ContentProviderOperation
               .newInsert(ContactsContract.Data.CONTENT_URI)
               .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
               .withValue(ContactsContract.Data.MIMETYPE,
                          ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
               .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                          ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
               .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                          addContact.getHome())
               .build());
      }

      if (addContact.hasWork()) {
         ops.add(ContentProviderOperation
               .newInsert(ContactsContract.Data.CONTENT_URI)
               .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
               .withValue(ContactsContract.Data.MIMETYPE,
                          ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
               .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                          ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
               .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                          addContact.getWork())
               .build());
      }

      // The email is always stored with the work type.
      if (addContact.hasEmail()) {
         ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
               .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
               .withValue(ContactsContract.Data.MIMETYPE,
                          ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
               .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                          ContactsContract.CommonDataKinds.Email.TYPE_WORK)
               .withValue(ContactsContract.CommonDataKinds.Email.DATA,
                          addContact.getEmail())
               .build());
      }

      // All operations go to the provider as one batch, and a failing batch throws to the caller.
      context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
   }

   public static void remove(Context context, String id) throws Exception {
      // An empty id is refused before querying; a null id fails here with a NullPointerException.
      if (id.length() == 0) {
         throw new Exception("id length == 0");
      }

      Cursor cur = context.getContentResolver().query(
            ContactsContract.Contacts.CONTENT_URI
            , null
            ,  ContactsContract.Contacts._ID + "=?"
            , new String[]{ id }, null);

      if (cur == null) {
         throw new NullPointerException("null point exception");
      }

      try {
         // Only an id that matches exactly one contact is deleted. The lookup key read from that
         // row builds the lookup URI used for the delete.
         if (cur.getCount() == 1) {
            cur.moveToFirst();

            String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

            int res = context.getContentResolver().delete(uri, null, null);

            // The return still runs the finally block, so the cursor is closed on every path.
            if (res > 0) {
               return;
            }
         }
      } finally {
         cur.close();
      }

      // Reached when no single contact matched or the delete removed no rows.
      throw new Exception("error delete query");
   }

   /**
    * Reads contacts once READ_CONTACTS is granted. A denial gives -999999, a null find result or
    * any exception gives 0 with null data, and found contacts give 1.
    */
   public static void permissionFind(Activity activity, boolean hasEmail, String filter, OnResultListener<Serializable> resultListener) {
      String[] permissions = { Manifest.permission.READ_CONTACTS };

      // Exceptions from find are caught inside the callback, so every outcome there reaches the
      // listener.
      PermissionUtils.checkPermissions(activity, permissions, 0, (requestCode, success) -> {
         if (!success) {
            resultListener.onResult(-999999, null);
            return;
         }
         try {
            Serializable ser = DAPContact.find(activity, hasEmail, filter);
            if (ser == null) resultListener.onResult(0, null);
            else resultListener.onResult(1, ser);
         } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
            resultListener.onResult(0, null);
         }
      });
   }

   /**
    * Adds a contact once WRITE_CONTACTS is granted. On success the data is an empty string, and on
    * failure it is the exception message.
    */
   public static void permissionAdd(Activity activity, AddContact addContact, OnResultListener<String> resultListener) {
      String[] permissions = {Manifest.permission.WRITE_CONTACTS };

      PermissionUtils.asyncCheckPermissions(activity, permissions, 0, (requestCode, success) -> {
         if (!success) {
            resultListener.onResult(-999999, null);
            return;
         }
         try {
            add(activity, addContact);
            resultListener.onResult(1, "");
         } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
            resultListener.onResult(0, e.getMessage());
         }
      });
   }

   /**
    * Uses the same permission and result codes as permissionAdd, applied to remove.
    */
   public static void permissionRemove(Activity activity, final String id, OnResultListener<String> resultListener) {
      String[] permissions = {Manifest.permission.WRITE_CONTACTS };

      PermissionUtils.asyncCheckPermissions(activity, permissions, 0, (requestCode, success) -> {
         if (!success) {
            resultListener.onResult(-999999, null);
            return;
         }
         try {
            remove(activity, id);
            resultListener.onResult(1, "");
         } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
            resultListener.onResult(0, e.getMessage());
         }
      });
   }

   /**
    * Builds the selection for find's first query. Placeholders are bound by position, so the
    * argument list must be filled in the same order as the ? marks.
    */
   private static WhereOptions buildWhereClause(String filter, boolean filtered) {
      ArrayList<String> filterWhere = new ArrayList<>();
      ArrayList<String> filterWhereArgs = new ArrayList<>();
      WhereOptions where = new WhereOptions();

      // With no filter only phone rows are selected, so contacts without a phone number are left
      // out.
      if (filter.length() == 0) {
         // default case.
         where.setWhere(ContactsContract.Data.MIMETYPE + "=?");
         where.setWhereArgs(new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
         return where;
      }

      if ("%".equals(filter) && ! filtered) {
         where.setWhere("("+ ContactsContract.Contacts.DISPLAY_NAME +" LIKE ? )");
         where.setWhereArgs(new String[] {filter});
         return where;
      }

      // For "%kim%" the three groups joined below give name LIKE ? OR (number LIKE ? AND mimetype
      // = ?) OR (email LIKE ? AND mimetype = ?). The five arguments are "%kim%", "%kim%", the
      // phone item type, "%kim%" and the email item type.
      filterWhere.add("(" + dbMap.get(DISPLAY_NAME) + " LIKE ? )");
      filterWhereArgs.add(filter);

      // The mimetype test stops the phone LIKE from matching the same data column on rows of other
      // kinds.
      filterWhere.add("("+ dbMap.get(PHONE_NUMBER)
                    + " LIKE ? AND " + ContactsContract.Data.MIMETYPE + " = ? )");
      filterWhereArgs.add(filter);
      filterWhereArgs.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

      filterWhere.add("("+ dbMap.get(EMAIL)
                    + " LIKE ? AND " + ContactsContract.Data.MIMETYPE + " = ? )");
      filterWhereArgs.add(filter);
      filterWhereArgs.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

      StringBuilder whereClause = new StringBuilder();

      for (int i = 0 ; i < filterWhere.size() ; i ++) {
         whereClause.append(filterWhere.get(i));
         // The separator goes between groups only, never after the last one.
         if (i != filterWhere.size() - 1) whereClause.append(" OR ");
      }
      where.setWhere(whereClause.toString());
      String[] whereArgs = new String[filterWhereArgs.size()];
      for (int i = 0 ; i < filterWhereArgs.size() ; i ++) whereArgs[i] = filterWhereArgs.get(i);
      where.setWhereArgs(whereArgs);
      return where;
   }

   /**
    * Builds the second query's selection from the ids found by the first query.
    */
   private static WhereOptions buildIdClause(Set<String> contactIds, String filter, boolean filtered) {
      WhereOptions where = new WhereOptions();
      if (filter.equals("%") && !filtered) {
         where.setWhere("(" + ContactsContract.Data.CONTACT_ID + " LIKE ? )");
         where.setWhereArgs(new String[]{filter});
         return where;
      }

      Iterator<String> i = contactIds.iterator();
      // Ids are written into the SQL as quoted literals with no arguments. For example, ids 12 and
      // 40 give CONTACT_ID IN ('12','40') in whatever order the set yields; row order comes from
      // the query's ORDER BY.
      StringBuilder contactIdsWhere = new StringBuilder(ContactsContract.Data.CONTACT_ID + " IN (");
      while (i.hasNext()) {
         contactIdsWhere.append("'").append(i.next()).append("'");
         if (i.hasNext()) {
            contactIdsWhere.append(",");
         }
      }
      contactIdsWhere.append(")");
      where.setWhere(contactIdsWhere.toString());
      where.setWhereArgs(null);
      return where;
   }

   /**
    * Groups consecutive rows with the same CONTACT_ID into one ContactData, relying on the ORDER
    * BY contact id. Email rows are ignored unless hasEmail is set. Always closes the cursor.
    */
   private static List<ContactData> populateContactArray(Cursor cursor, boolean hasEmail) {
      List<ContactData> contacts = new ArrayList<>();
      // Starts empty; the first row fills in its id.
      ContactData contact = new ContactData();

      int contactIdIdx = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
      int mimetypeIdx = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
      int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);

      if (cursor.getCount() > 0) {
         String currentContactId = "";
         boolean isNewContact = true;
         while (cursor.moveToNext()) {
            String contactId = cursor.getString(contactIdIdx);
            String mimetype = "";
            // The first row sets the current id, so it does not add an empty ContactData to the
            // list.
            if (cursor.getPosition() == 0) {
               currentContactId = contactId;
            }
            // A new id means the previous contact is complete. Trace for ids 5, 5, 7: row 1 starts
            // contact 5, row 2 adds to it, row 3 adds contact 5 to the list and starts contact 7,
            // and the add after the loop appends contact 7, giving two contacts.
            if (!currentContactId.equals(contactId)) {
               contacts.add(contact);
               isNewContact = true;
               contact = new ContactData();
            }
            if (isNewContact) {
               contact.setId(contactId);
               currentContactId = contactId;
               isNewContact = false;
            }

            mimetype = cursor.getString(mimetypeIdx);

            // Row kinds other than name, phone and email are ignored, and a second name row
            // overwrites the first.
            switch (mimetype) {
               case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                  contact.setName(cursor.getString(nameIdx));
                  break;
               case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                  phoneQuery(cursor, contact);
                  break;
               case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                  if (hasEmail) {
                     emailQuery(cursor, contact);
                  }
                  break;
            }
         }
         // The last contact has no following id change, so it is added here; an empty cursor skips
         // this and returns an empty list.
         contacts.add(contact);
      }
      cursor.close();
      if (mLog.isDebugEnabled()) mLog.debug("contact size : " + contacts.size());
      return contacts;
   }

   /**
    * Looks up the type and number columns on each call and stores the number under its type label,
    * so a mobile row becomes the single-entry map mobile -> number.
    */
   private static void phoneQuery(Cursor cursor, ContactData contact) {
      int phoneTypeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
      int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
      int phoneType = cursor.getInt(phoneTypeIdx);
      String phone = cursor.getString(phoneIdx);
      contact.addPhoneNumber(getPhoneType(phoneType), phone);
   }

   /**
    * On email rows the address is read from Email.DATA.
    */
   private static void emailQuery(Cursor cursor, ContactData contact) {
      int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
      String email = cursor.getString(emailIdx);
      contact.addEmail(email);
   }

   /**
    * Maps a Phone.TYPE value to a lowercase label, and values not listed give "unknown".
    * TYPE_CUSTOM yields only "custom", because the custom label column is not read.
    */
   private static String getPhoneType(int type) {
      String label;
      switch (type) {
         case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
            label = "custom";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
            label = "home";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
            label = "mobile";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            label = "work";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
            label = "work fax";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
            label = "home fax";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
            label = "pager";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
            label = "other";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
            label = "callback";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
            label = "car";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
            label = "company main";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
            label = "isdn";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
            label = "other fax";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
            label = "radio";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
            label = "telex";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
            label = "tty tdd";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
            label = "work mobile";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
            label = "work pager";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
            label = "assistant";
            break;
         case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
            label = "mms";
            break;
         default:
            label = "unknown";
            break;
      }
      return label;
   }

   /**
    * Holds a selection string and its arguments for a provider query; null arguments mean the
    * selection has no placeholders.
    */
   public static class WhereOptions {
      private String where;
      private String[] whereArgs;

      public void setWhere(String where) {
         this.where = where;
      }
      public String getWhere() {
         return where;
      }

      public void setWhereArgs(String[] whereArgs) {
         this.whereArgs = whereArgs;
      }
      public String[] getWhereArgs() {
         return whereArgs;
      }
   }

   /**
    * One contact in find's result; it is Serializable so the list can be returned as find's
    * Serializable value.
    */
   public static class ContactData implements Serializable {
      private static final long serialVersionUID = -1626675663570208317L;
      public String id          ;
      public String displayName ;
      /**
       * Each number is a one-entry map from type label to number, so a contact can hold several
       * numbers of the same type.
       */
      public final List<Map<String, String>> phoneNumbers  = new ArrayList<>();
      public final List<String>              email         = new ArrayList<>();

      public void setId(String id) {
         this.id = id;
      }

      public void setName(String name) {
         this.displayName = name;
      }

      public void addPhoneNumber(String phoneType, String phoneNumber) {
         Map<String, String> map = new HashMap<>();
         map.put(phoneType, phoneNumber);
         phoneNumbers.add(map);
      }

      public void addEmail(String email) {
         this.email.add(email);
      }
   }

   /**
    * Input to add, where a null field means that detail is not inserted.
    */
   public static class AddContact implements Serializable {
      private static final long serialVersionUID = 405724446929867899L;

      private String firstName  ;
      private String lastName   ;
      private String email      ;
      private String mobile     ;
      private String work       ;
      private String home       ;

      /**
       * True if either name part is set; the missing part is then inserted as a null value.
       */
      public boolean hasName() { return firstName != null || lastName != null; }
      public boolean hasEmail() { return email != null; }
      public boolean hasMobile() { return mobile != null; }
      public boolean hasHome() { return home != null; }
      public boolean hasWork() { return work != null; }

      public String getFirstName() { return firstName;}
      public String getEmail() {return email;}
      public String getLastName() {return lastName;}
      public String getMobile() {return mobile;}
      public String getWork() {return work;}
      public String getHome() {return home;}

      public void setFirstName(String firstName) {this.firstName = firstName;}
      public void setLastName(String lastName) {this.lastName = lastName;}
      public void setEmail(String email) {this.email = email;}
      public void setMobile(String mobile) {this.mobile = mobile;}
      public void setWork(String work) {this.work = work;}
      public void setHome(String home) {this.home = home;}
   }
}
