/*
 * Connects the Tapjoy SDK to the game. It keeps a per-device record of offer points and
 * virtual-good counts in a save file, and it answers the game's point and item queries from that
 * record. initUserData builds a default record, and loadData replaces it with the file's contents
 * if the file passes a device-tag and checksum test. A point request then goes to the server, and
 * getUpdatePoints folds the server total back in and saves. tick drives start-up: it calls
 * GameLet.handlerInitTapjoyUserData on the fifth call and, with virtual goods on, requests goods
 * from the tenth call onward.
 */
package com.nordanix.android;

import com.tapjoy.TJCVirtualGoods;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.VGStoreItem;
import com.tapjoy.VGStoreItemAttributeValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class GluTapjoy implements TapjoyNotifier, TJCVirtualGoods.TapjoyDownloadListener 
{
    public static final int TAPJOY_EVENT_OPEN_INTERFACE = 1;
    public static final int TAPJOY_EVENT_CLOSE_INTERFACE = 2;
    public static final int TAPJOY_EVENT_GET_TJ_POINTS = 3;
    public static final int TAPJOY_EVENT_CONSUME_TJ_POINTS = 4;
    public static final int TAPJOY_EVENT_TICK = 5;
    public static final int TAPJOY_EVENT_CAN_DISPLAY_INTERFACE = 6;
    public static final int TAPJOY_EVENT_IS_INTERFACE_OPEN = 7;
    public static final int TAPJOY_EVENT_GET_LAST_CONSUMED = 8;
    public static final int TAPJOY_EVENT_HANDLE_RESUME = 9;
    public static final int TAPJOY_EVENT_SHOW_IAP_INTERFACE = 10;
    public static final int TAPJOY_EVENT_GET_REMAINING_ITEM_COUNT = 11;
    public static final int TAPJOY_EVENT_CONSUME_VIRTUAL_GOOD=12;
    public static final int TAPJOY_EVENT_ARE_ALL_ITEMS_CLAIMED=13;
    public static final int TAPJOY_EVENT_DEBUG_GIVE_POINTS=-1;
    public static final int TAPJOY_EVENT_IS_TAPJOY_READY=14;
    /**
     * Save file name, appended directly to the local save directory by getDataFile.
     */
    public static final String TAPJOY_STATUS_FILENAME = "tapjoy.dat";
    
    /**
     * Set by the constructor and cleared by onDestroy. onDestroy and outside callers reach the
     * live object through it.
     */
    public static GluTapjoy instance = null;
    /**
     * Gates the virtual-goods paths. When false, item queries return 0, consumption fails,
     * areAllItemsClaimed reports true and no goods request is sent.
     */
    public static boolean ARE_VIRTUAL_GOODS_ENABLED=false;
    
    /**
     * Points taken by the most recent successful consumeTJPoints call; a refused call leaves it
     * unchanged.
     */
    public int m_lastConsumed = 0;
    /**
     * Counts tick calls; the fifth call and calls from the tenth onward trigger start-up work.
     */
    public int m_tickCount = 0;
    /**
     * Set as soon as a goods request is sent, so tick stops sending more.
     */
    public boolean m_gotDataFromServer=false;
    /**
     * Null until initUserData runs. The point and item methods read it directly, so they expect
     * initUserData to have run first (see isInit).
     */
    public tTapjoyData m_userData = null;
    
	public GluTapjoy()
    {
        instance = this;
        
        TapjoyConnect.getTapjoyConnectInstance(GameLet.instance);
        TapjoyConnect.getTapjoyConnectInstance(GameLet.instance).setUserDefinedColor(0);
    }
    
    public static void onDestroy()
    {
        // Releases the SDK connection, then drops the record and the static reference. A new
        // GluTapjoy has to be built before instance is usable again.
        TapjoyConnect.getTapjoyConnectInstance(GameLet.instance).finalize();
        instance.m_userData = null;
        instance = null;
    }
    
    /**
     * One item's count as stored in the save file, followed on disk by its 32 zeroed reserved
     * bytes.
     */
    public static class TapjoyItem
    {
        public String itemId=null;
        public int itemCount=0;
        public byte[] reserved=new byte[24+8];
        public TapjoyItem(String id, int count)
        {
            itemId=id;
            itemCount=count;
            GluUtil.zero(reserved);
        }
    }
    
    public static class TapjoyItemList
    {
        public Vector<TapjoyItem> m_itemList=new Vector<TapjoyItem>();
        
        public TapjoyItemList()
        {
            
        }
        /**
         * Sets the count of the first entry with this ID rather than adding to it, and appends a
         * new entry only when no entry matches. For example, addOrModify("a",3) then
         * addOrModify("a",5) leaves one entry with count 5.
         */
        public void addOrModify(String itemId, int itemCount)
        {
            for(int i=0; i<m_itemList.size(); i++)
            {
                if(m_itemList.elementAt(i).itemId.equals(itemId))
                {
                    m_itemList.elementAt(i).itemCount=itemCount;
                    return;
                }
            }
            TapjoyItem tji=new TapjoyItem(itemId, itemCount);
            m_itemList.addElement(tji);
        }
        
        /**
         * Reads records in the order write emits them (ID, count, reserved bytes) and appends them
         * to whatever the list already holds. It stops when readStringASCII returns an empty
         * string.
         */
        public void read(FileInputStream fis) throws Exception
        {
            String itemId=null;
            while((itemId=GluUtil.readStringASCII(fis)).equals("") != true)
            {
                int itemCount=GluUtil.readInt(fis);
                TapjoyItem tji=new TapjoyItem(itemId, itemCount);
                GluUtil.readByteArray(fis, tji.reserved);
                m_itemList.addElement(tji);
            }
        }
        
        public void write(FileOutputStream fos) throws Exception
        {
            for(int i=0; i<m_itemList.size(); i++)
            {
                GluUtil.writeStringASCII(fos, m_itemList.elementAt(i).itemId);
                GluUtil.writeInt(fos, m_itemList.elementAt(i).itemCount);
                GluUtil.writeByteArray(fos, m_itemList.elementAt(i).reserved);
            }
            // Every list, empty or not, ends with a terminator byte so read stops without
            // consuming the next list's data.
            fos.write('\0');    // write terminator
        }
        
        /**
         * Returns the first matching entry's count, or 0 when the ID is absent, so an unknown item
         * looks the same as an exhausted one.
         */
        public int getItemCount(String itemId)
        {
            for(int i=0; i<m_itemList.size(); i++)
            {
                if(m_itemList.elementAt(i).itemId.equals(itemId))
                {
                    return m_itemList.elementAt(i).itemCount;
                }
            }
            return 0;
        }
    }
    
    /**
     * Persistent record made of a fixed 256-byte block, a checksum and the all-items and
     * used-items lists. The block holds the point totals, the scrambled device tag and reserved
     * space. Only the fixed block goes into the checksum; the two lists are written after it
     * unprotected.
     */
    public static class tTapjoyData
    {
        public static final int TAPJOY_DATA_SIZE = 256;
        public static final int UDID_LENGTH = 32;
        
        public int m_checksum= 0;
        public int m_lastPointTotal = 0;
        public int m_remainingPointTotal = 0;
        public byte[] m_udid = new byte[UDID_LENGTH];
        /**
         * 216 bytes, so the two ints (8 bytes), the tag (32 bytes) and this block fill exactly
         * TAPJOY_DATA_SIZE.
         */
        public byte[] m_reserved = new byte[TAPJOY_DATA_SIZE - UDID_LENGTH - 4 - 4];
        /**
         * Granted totals per item. m_usedItemsList holds how many of each have been consumed, and
         * the remaining count is the difference.
         */
        public TapjoyItemList m_allItemsList=new TapjoyItemList();
        public TapjoyItemList m_usedItemsList=new TapjoyItemList();
        
        public tTapjoyData()
        {
            setDefault();
        }
        /**
         * Byte i is character i of GameLet.instance.m_deviceID plus 2i+1, and the result is
         * truncated to 32 bytes and zero-padded. For example, 'A' (65) at index 2 becomes 65+2+1+2
         * = 70.
         */
        private byte[] getAdjustedUDID()
        {
            byte[] ret = new byte[m_udid.length];
            GluUtil.zero(ret);
            
            char[] udid = GameLet.instance.m_deviceID.toCharArray();
            for(int i=0; (i<udid.length) && (i<ret.length); i++)
            {
                ret[i] = (byte)(udid[i]+i+1+i);
            }
            return ret; 
        }
        public void setUDID()
        {
            m_udid = getAdjustedUDID();
        }
        /**
         * Compares the stored tag with one derived from the current device ID over their common
         * length. A file written on another device therefore fails to load.
         */
        public boolean doesUDIDMatch()
        {
            byte[] tmp = getAdjustedUDID();
            for(int i=0; i<tmp.length && i<m_udid.length; i++)
            {
                if(m_udid[i]!=tmp[i])
                {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Layout: bytes 0-3 hold the last server total, 4-7 the remaining points, 8-39 the device
         * tag and 40-255 the reserved space. deserialize must use the same offsets.
         */
        private byte[] serialize()
        {
            byte[] ba = new byte[TAPJOY_DATA_SIZE];
            
            int i = 0;
            GluUtil.serialize(ba, m_lastPointTotal, i);
            i += 4;
            GluUtil.serialize(ba, m_remainingPointTotal, i);
            i += 4;
            GluUtil.serialize(ba, m_udid, i);
            i += m_udid.length;
            GluUtil.serialize(ba, m_reserved, i);
            
            
            return ba;
        }
        
        private void deserialize(byte[] ba)
        {
            int i = 0;
            m_lastPointTotal=GluUtil.deserializeInt(ba,i);
            i+=4;
            m_remainingPointTotal=GluUtil.deserializeInt(ba,i);
            i+=4;
            GluUtil.deserializeBA(ba, m_udid, i);
            i+=m_udid.length;
            GluUtil.deserializeBA(ba, m_reserved, i);
        }
        
        /**
         * Zeroes the point totals and reserved bytes and stamps the current device tag; the item
         * lists keep whatever they hold.
         */
        private void setDefault()
        {
            m_lastPointTotal = 0;
            m_remainingPointTotal = 0;
            GluUtil.zero(m_reserved);
            setUDID();
        }
        
        /**
         * Writes the checksum, then the block, then the total list, then the used list; read
         * expects exactly this order. The checksum is computed by native code over the serialized
         * block and is also kept in m_checksum.
         */
        public void write(FileOutputStream fos) throws Exception
        {
            final byte[] out = serialize();
            m_checksum = GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_CHECKSUM, out.length, out );
            GluUtil.writeInt(fos, m_checksum);
            GluUtil.writeByteArray(fos, out);
            m_allItemsList.write(fos);
            m_usedItemsList.write(fos);
        }
        
        /**
         * Returns false on a tag mismatch, a checksum mismatch or any exception. After a mismatch
         * it still reads both item lists, which keeps the stream position consistent; loadData
         * discards the whole object when false comes back.
         */
        public boolean read(FileInputStream fis)
        {
            boolean success = true;
            try
            {
                final byte[] ba = new byte[TAPJOY_DATA_SIZE];
                m_checksum=GluUtil.readInt(fis);
                GluUtil.readByteArray(fis, ba);
                deserialize(ba);
                if(doesUDIDMatch())
                {
                    // Re-serializing the fields just read rebuilds the stored 256 bytes, so the
                    // recomputed checksum can be compared with the stored one.
                    final byte[] tmp = serialize();
                    final int expectedChecksum = GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_CHECKSUM, tmp.length, tmp );
                    if(expectedChecksum!=m_checksum)
                    {
                        success=false;  // checksum doesn't match
                    }
                }
                else
                {
                    success=false;      // UDID doesn't match
                }
                m_allItemsList.read(fis);
                m_usedItemsList.read(fis);
            }
            catch (Exception e)
            {
                success=false;
            }
            return success;
        }
        
        /**
         * Granted total minus used count. It is 0 for an ID in neither list and negative if the
         * used count exceeds the total.
         */
        public int getRemainingCount(String itemID)
        {
            final int totalCount=m_allItemsList.getItemCount(itemID);
            final int usedCount=m_usedItemsList.getItemCount(itemID);
            return totalCount-usedCount;
        }
        
        /**
         * Refuses when fewer remain than requested; otherwise it raises the used count. For
         * example, with total 5 and used 3, consuming 2 makes used 5, while consuming 3 returns
         * false and changes nothing.
         */
        public boolean consumeItem(String itemID, int count)
        {
            final int remaining=getRemainingCount(itemID);
            if(remaining<count)
            {
                Debug.log("Could not consume " + itemID + "    remaining="+remaining+"   count="+count);
                return false;
            }
            else
            {
            	m_usedItemsList.addOrModify(itemID, m_usedItemsList.getItemCount(itemID)+count);
            	return true;
            }

        }
        
        /**
         * Replaces the granted total for the item; it does not add to it.
         */
        public void addOrModifyTotal(String itemID, int count)
        {
        	m_allItemsList.addOrModify(itemID, count);
        }
        
        /**
         * True for an empty total list. Only IDs in the total list are checked, and each needs
         * exactly zero remaining.
         */
        public boolean areAllItemsClaimed()
        {
            for(int i=0; i<m_allItemsList.m_itemList.size(); i++)
            {
                if(getRemainingCount(m_allItemsList.m_itemList.elementAt(i).itemId)!=0)
                {
                    return false;
                }
            }
            return true;
        }
    };
    
    /**
     * The path is built by string concatenation, so the save directory string has to end with a
     * separator.
     */
    private File getDataFile()
    {
        return new File(GluUtil.getLocalSaveDirectory() + TAPJOY_STATUS_FILENAME);
    }
    
    /**
     * Any failure to read or verify the file starts over from default values and rewrites the
     * file with them, so nothing from a refused file is kept.
     */
    private void loadData()
    {
        boolean success = false;
        
        try
        {
            Debug.log("Reading Tapjoy save file.");
            // A missing file throws here and falls into the default-and-save branch below, which
            // is how the file is first created.
            final FileInputStream fis = new FileInputStream(getDataFile());
            success = m_userData.read(fis);
            fis.close();
        }
        catch (Exception ex) { Debug.log("GluTapjoy.loadData() failed.", ex); }

        if(success==false)
        {
            m_userData = new tTapjoyData();
            saveData();
        }
    }
    
    /**
     * Failures are only logged; the in-memory record is kept, and the next save rewrites the whole
     * file.
     */
    private void saveData()
    {
        try
        {
            Debug.log("Writing Tapjoy save file.");
            // The stream is closed even when the write throws.
            try (FileOutputStream fos = new FileOutputStream(getDataFile()))
            {
                m_userData.write(fos);
            }
        }
        catch (Exception ex) { Debug.log("GluTapjoy.saveData() failed.", ex); }
    }
    
    
    /**
     * Asks the SDK for the current point total with this object as notifier. The answer arrives in
     * getUpdatePoints or getUpdatePointsFailed.
     */
    private void updateDataFromServer()
    {
        Debug.log( "Getting TJ data from server..." );
        Debug.log( "Or not. Not available on Android yet! Check back with Tapjoy SDK version higher than 7.0.0.");
        TapjoyConnect.getTapjoyConnectInstance(GameLet.instance).getTapPoints(this);
    }
    
    /**
     * Sends the goods check with this object as download listener and marks it sent at once, not
     * when a reply arrives.
     */
    private void updateVGDataFromServer()
    {
        if(ARE_VIRTUAL_GOODS_ENABLED)
        {
            // you must pass in a context and callback object
            TapjoyConnect.getTapjoyConnectInstance(GameLet.instance).checkForVirtualGoods(GameLet.instance, this);
            m_gotDataFromServer=true;
        }
    }
    
    /**
     * Fetches the purchased items from the SDK and logs their fields and attribute pairs;
     * m_userData is not changed.
     */
    private void populateUpdatedVGData()
    {
        if(ARE_VIRTUAL_GOODS_ENABLED)
        {
            ArrayList<VGStoreItem> purchasedItems = TapjoyConnect.getTapjoyConnectInstance(GameLet.instance).getPurchasedItems(GameLet.instance);
            for(int i=0; i < purchasedItems.size(); i++)
            {
                VGStoreItem item = purchasedItems.get(i);
                Debug.log("VG data from server for: "+item.getVgStoreItemTypeName());
                Debug.log("numOwned=" + item.getNumberOwned());
                Debug.log("datafileUrl=" + item.getDatafileUrl());
                Debug.log("description=" + item.getDescription());
                Debug.log("fullImageUrl=" + item.getFullImageUrl());
                Debug.log("name=" + item.getName());
                Debug.log("price=" + item.getPrice());
                Debug.log("productId=" + item.getProductID());
                Debug.log("thumbImageUrl=" + item.getThumbImageUrl());
                Debug.log("isShown=" + item.isShown());
                
                ArrayList<VGStoreItemAttributeValue> values = item.getVgStoreItemsAttributeValueList();
                Debug.log("num special key/value pairs: "+values.size());
                for(int j=0; j<values.size(); j++)
                {
                    Debug.log(values.get(j).getAttributeType()+"="+values.get(j).getAttributeValue());
                }
            }
        }
    }
    
    /**
     * Runs only while m_userData is null. The record is loaded before the server request so that
     * getUpdatePoints measures its delta from the saved last total.
     */
    public void initUserData()
    {
        if(m_userData==null)
        {
            m_userData=new tTapjoyData();
            loadData();
            updateDataFromServer();
        }
    }
    
    public void displayInterface()
    {
        TapjoyConnect.getTapjoyConnectInstance(GameLet.instance).showOffers(GameLet.instance);
    }
    
    public void closeInterface()
    {
    }
    
    public int getTJPoints()
    {
        return m_userData.m_remainingPointTotal;
    }
    
    /**
     * Consuming exactly the remaining amount is allowed. With 50 remaining, consuming 50 leaves 0
     * and saves, while consuming 51 returns false without saving.
     */
    public boolean consumeTJPoints(int points)
    {
        if( points > m_userData.m_remainingPointTotal )
        {
            return false;
        }
        else
        {
            m_userData.m_remainingPointTotal -= points;
            m_lastConsumed = points;
            saveData();
            return true;
        }
    }
    
    //
    //  Implementation of TapjoyNotifier
    //
    
    @Override
    public void getUpdatePoints(String currencyName, int pointTotal)
    {
        Debug.log("getUpdatePoints got currency="+ currencyName + " points=" + pointTotal);
        // The server reports a running total, so only the change since the last report is applied.
        // For example, with last 100 and remaining 40, a report of 130 gives remaining 70 and last
        // 130. A lower reported total reduces remaining.
        m_userData.m_remainingPointTotal += pointTotal - m_userData.m_lastPointTotal;
        m_userData.m_lastPointTotal = pointTotal;
        saveData();
    }

    @Override
    public void getUpdatePointsFailed(String error)
    {
        Debug.log("getUpdatePointsFailed " + error);
    }
    
    // Implementation of TJCVirtualGoods.TapjoyDownloadListener 
    @Override
    public void onDownLoad(VGStoreItem downloadItem)
    {
        // Maps the downloaded item's type name, ignoring case, to a native consume event; any
        // other type name does nothing.
        if(ARE_VIRTUAL_GOODS_ENABLED)
        {
            if(downloadItem.getVgStoreItemTypeName().equalsIgnoreCase("CRYSTAL_PACK"))
            {
                GluJNI.tapjoyConsumeEvent(GluJNI.TAPJOY_EVENT_CONSUME_CRYSTAL_PACK);
            }
            else if(downloadItem.getVgStoreItemTypeName().equalsIgnoreCase("BONUS_BAG"))
            {
                GluJNI.tapjoyConsumeEvent(GluJNI.TAPJOY_EVENT_CONSUME_BONUS_BAG);
            }
            else if(downloadItem.getVgStoreItemTypeName().equalsIgnoreCase("SHINY_CHEST"))
            {
                GluJNI.tapjoyConsumeEvent(GluJNI.TAPJOY_EVENT_CONSUME_SHINY_CHEST);
            }
        }
    }
    
    
    /**
     * Timing is counted in calls, not milliseconds. Because the fifth call takes the first branch,
     * the goods request can start only from the tenth call, and only while m_gotDataFromServer is
     * false.
     */
    public void tick(int deltaMS)
    {
        m_tickCount++;
        
        if(m_tickCount == 5)
        {
            GameLet.instance.handlerInitTapjoyUserData();
        }
        else
        if(ARE_VIRTUAL_GOODS_ENABLED && m_tickCount>=10 && !m_gotDataFromServer)
        {
            updateVGDataFromServer();
        }
    }
    
    public boolean canDisplayInterface()
    {
        // True once GluView.init has run and set GluView.instance.
        return (GluView.instance != null);
    }
    
    public boolean isInterfaceOpen()
    {
        return false;
    }
    
    public int getLastConsumed()
    {
        return m_lastConsumed;
    }
    
    /**
     * The point request is re-sent on every resume. The goods request is sent only when ready is
     * true, and on that path it is sent even if one was already sent.
     */
    public void handleResume(boolean ready)
    {
        updateDataFromServer();
        if(ARE_VIRTUAL_GOODS_ENABLED && ready)
        {
            updateVGDataFromServer();
        }
    }
    
    public void showIAPInterface()
    {
        if(ARE_VIRTUAL_GOODS_ENABLED)
        {
            TapjoyConnect.getTapjoyConnectInstance(GameLet.instance).showVirtualGoods(GameLet.instance, null);
        }
    }
    
    /**
     * Refreshes the purchased-items log, then answers from the local total and used lists; returns
     * 0 with virtual goods off.
     */
    public int getRemainingItemCount(String itemID)
    {
        if(ARE_VIRTUAL_GOODS_ENABLED)
        {
            populateUpdatedVGData();
            return m_userData.getRemainingCount(itemID);
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * The used count changes only in memory here; it reaches the file with the next saveData call.
     */
    public boolean consumeVirtualGood(String itemID, int count)
    {
        if(ARE_VIRTUAL_GOODS_ENABLED)
        {
            return m_userData.consumeItem(itemID, count);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Reports true when virtual goods are off, meaning nothing is left to claim.
     */
    public boolean areAllItemsClaimed()
    {
        if(ARE_VIRTUAL_GOODS_ENABLED)
        {
            populateUpdatedVGData();
            return m_userData.areAllItemsClaimed();
        }
        return true;
    }
    
    /**
     * True from initUserData building the record until onDestroy clears it.
     */
    public boolean isInit()
    {
        return m_userData!=null;
    }
    
    public void debugGivePoints(int points)
    {
    }
}
