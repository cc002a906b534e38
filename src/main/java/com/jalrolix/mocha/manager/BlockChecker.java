/*
 * Keeps the blocked numbers in a CopyOnWriteArrayList mirrored in BlockNumberDao. The DAO is
 * fetched lazily, and each method that needs it calls init first when it is missing. loadBlockList
 * and saveBlockedContacts replace the whole list, while setBlocked changes one number in memory
 * and in the DAO at once and then sends the request. The request's result is only logged, so an
 * error leaves the local change in place. All lookups read the in-memory list, so nothing counts
 * as blocked until a load or save has run.
 */
package com.jalrolix.mocha.manager;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.dao.BlockNumberDao;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The numbers the user has blocked, kept in memory and in BlockNumberDao. Messages, typing and
 * contact notices from a blocked number are dropped. Blocking from a chat also tells the server
 * (ADD_BLOCK_CONTACTS / REMOVE_BLOCK_CONTACTS); the block list screen sets the whole list on the
 * server first and then saves it here with saveBlockedContacts.
 */
public class BlockChecker {
    private static final String TAG = BlockChecker.class.getSimpleName();
    private ApplicationController application;
    private BlockNumberDao blockNumberDao;
    /**
     * A copy-on-write list lets readers go through it while another thread adds or removes; load
     * and save put a new list in its place.
     */
    private CopyOnWriteArrayList<String> blockedNumbers = new CopyOnWriteArrayList<>();
    private boolean blockListLoaded = false;

    public BlockChecker(ApplicationController application) {
        this.application = application;
    }

    public void init() {
        blockNumberDao = BlockNumberDao.getInstance(application);
    }

    public boolean isBlockListLoaded() {
        return blockListLoaded;
    }

    public void loadBlockList() {
        if (blockNumberDao == null) {
            init();
        }
        ArrayList<String> numbers = blockNumberDao.getAllBlockNumbers();
        blockedNumbers = new CopyOnWriteArrayList<>();
        if (numbers != null) {
            blockedNumbers.addAll(numbers);
        }
        blockListLoaded = true;
    }

    public boolean isBlocked(String number) {
        // A null number is never blocked. contains compares whole strings exactly, so two
        // spellings of the same number do not match.
        return number != null && blockedNumbers.contains(number);
    }

    /**
     * Notices (new user, status, avatar) about a blocked number are not shown.
     */
    public boolean isSuppressed(String number) {
        return isBlocked(number);
    }

    public ArrayList<String> getBlockedNumbers() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(blockedNumbers);
    }

    /**
     * Replaces the stored list with the one the server has accepted.
     */
    public void saveBlockedContacts(ArrayList<String> numbers) {
        if (blockNumberDao == null) {
            init();
        }
        // Every stored row is deleted before the new list is inserted. Duplicates are skipped, so
        // ["a", "a", "b"] stores two numbers.
        blockNumberDao.deleteAll();
        blockedNumbers = new CopyOnWriteArrayList<>();
        if (numbers != null) {
            for (String number : numbers) {
                if (!blockedNumbers.contains(number)) {
                    blockedNumbers.add(number);
                    blockNumberDao.insertNumber(number);
                }
            }
        }
        blockListLoaded = true;
    }

    /**
     * Blocks or unblocks one number here at once and tells the server.
     */
    public void setBlocked(String number, boolean blocked) {
        if (blockNumberDao == null) {
            init();
        }
        ArrayList<String> list = new ArrayList<>();
        list.add(number);
        // Both callbacks only log, and neither one changes the local list.
        ContactRequestHelper.BlockListListener listener = new ContactRequestHelper.BlockListListener() {
            @Override
            public void onError(int code) {
                AppLogger.warn(TAG, "block list request error: " + code);
            }

            @Override
            public void onSuccess(String response) {
                AppLogger.info(TAG, "block list request done");
            }
        };
        if (blocked) {
            // An already blocked number is not stored twice, but the add request is still sent.
            if (!blockedNumbers.contains(number)) {
                blockedNumbers.add(number);
                blockNumberDao.insertNumber(number);
            }
            ContactRequestHelper.getInstance(application).setBlockList(list, listener,
                    AppConstants.ServiceCommand.ADD_BLOCK_CONTACTS);
        } else {
            // Removing a number that is not in the list does nothing locally; the remove request
            // is still sent.
            blockedNumbers.remove(number);
            blockNumberDao.deleteNumber(number);
            ContactRequestHelper.getInstance(application).removeBlockList(list, listener);
        }
    }
}
