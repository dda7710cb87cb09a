/*
 * Prunes a dated archive tree whose leaf layout is four-digit year, then month, then day
 * directories, found anywhere below a root. Age-based pruning computes a cutoff date and walks the
 * tree, deleting whole year, month or day directories that fall strictly before it. Usage-based
 * pruning first finds the oldest dated day in the tree, then moves a cutoff forward one day at a
 * time and re-measures disk usage after each pass. Both paths share deleteOldFiles, so the same
 * directory-name parsing rules apply to each.
 */
package com.garderel.archive;

import com.garderel.util.FileUtil;
import com.garderel.util.SeisCalendar;

import java.io.File;

/**
 ArchiveDeleter deletes files in a directory older
 than a certain number of days.
 */

public class ArchiveDeleter {
    
    /**
     * A non-positive days value deletes nothing. For days=30 the cutoff is today minus 30 days,
     * and only days strictly before it are removed; the cutoff day itself is kept.
     */
    public static void deleteFilesOlderThan(int days, File root) {
        if (days > 0) {
            SeisCalendar date = new SeisCalendar();
            date.addDays(-days);
            deleteOldFiles(root, date.getYear(), date.getMonth(), date.getDay());
        }
    }
    
    /**
     Find subdirectories with a 4 digit year name {@code \d{4}} and 
     delete files from prior to the given date.
     */
    public static void deleteOldFiles(File root, int year, int month, int day) {
        // Recurses into every child whose name is not four digits, so year directories are found
        // at any depth; a plain file yields a null listing and ends that branch. A four-digit
        // directory goes to the year pruner and is not searched for nested trees.
        if (root != null) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File child : root.listFiles()) {
                    if ( (child.getName() != null) && (child.getName().matches("\\d{4}"))) {
                        deleteOldFilesForYearDir(child, year, month, day);
                    } else {
                        deleteOldFiles(child, year, month, day);
                    }
                }
            }
        }
    }
    

    /**
     Subdirectories have a 2 digit dirname representing month or day.<br>
     Example: 07/14 would be July 14. Have to convert to number
     and compare.
     */
    private static void deleteOldFilesForYearDir(File yearDir, int year, int month, int day) {
        // Compares one level at a time against the cutoff. With cutoff 2023-07-14, 2022 is deleted
        // whole, 2023/06 is deleted whole and 2023/07/13 is deleted, while 2023/07/14, 2023/07/20,
        // 2023/08 and any later year stay.
        try {
            int yearDirInt = Integer.parseInt( yearDir.getName());
            if (yearDirInt < year) {
                FileUtil.deleteDirectory(yearDir);

            } else if (yearDirInt == year) {
                for (File monthDir : yearDir.listFiles()) {
                    int monthDirInt;
                    // A month name that is not an integer is logged and skipped, so that directory
                    // is left in place.
                    try {
                        monthDirInt = Integer.parseInt( monthDir.getName());
                    } catch (NumberFormatException e) {
                        System.out.println("ArchiveDeleter.deleteOldFiles - Unable to parse directory within " + yearDir.getName());
                        continue;
                    }
                    if (monthDirInt < month) {
                        FileUtil.deleteDirectory(monthDir);

                    } else if (monthDirInt == month) {
                        for (File dayDir : monthDir.listFiles()) {
                            int dayDirInt;
                            try {
                                dayDirInt = Integer.parseInt(dayDir.getName());
                            } catch (NumberFormatException e) {
                                System.out.println("ArchiveDeleter.deleteOldFiles - Unable to parse directory within " + monthDir.getName());
                                continue;
                            }
                            if (dayDirInt < day) {
                                FileUtil.deleteDirectory(dayDir);
                            }
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            System.out.println("ArchiveDeleter.deleteOldFiles - Unable to parse directory within " + yearDir.getName());
        }
    }

    /**
     * Picks the lowest-numbered month directory, then the lowest-numbered day inside only that
     * month, and returns that date at 00:00:00. 99 is a sentinel above any valid month or day. If
     * no day name in the chosen month parses, the result for this year is null.
     */
    private static SeisCalendar getOldestDateForYearDir(File yearDir) {
        SeisCalendar old = null;
        try {
            int oldestMonth = 99;
            File oldestMonthDir = null;
            for (File monthDir : yearDir.listFiles()) {
                int monthDirInt;
                try {
                    monthDirInt = Integer.parseInt( monthDir.getName());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (monthDirInt < oldestMonth) {
                    oldestMonth = monthDirInt;
                    oldestMonthDir = monthDir;
                }
            }
            int oldestDay = 99;
            File oldestDayDir = null;
            if (oldestMonthDir != null) {
                for (File dayDir : oldestMonthDir.listFiles()) {
                    int dayDirInt;
                    try {
                        dayDirInt = Integer.parseInt(dayDir.getName());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (dayDirInt < oldestDay) {
                        oldestDay = dayDirInt;
                        oldestDayDir = dayDir;
                    }
                }
            }
            if (oldestDay < 99) {
                int year = Integer.parseInt( yearDir.getName());
                old = new SeisCalendar();
                old.setYear(year);
                old.setMonth(oldestMonth);
                old.setDay(oldestDay);
                old.setHour(0);
                old.setMinute(0);
                old.setSecond(0.);
            }
        } catch (NumberFormatException e) {
            System.out.println("ArchiveDeleter.getOldestDateForYearDir. Unable to parse dir " 
                    + yearDir.getName() + "  " + e.getMessage());
        }
    return old;
    }
    
    /**
     Find subdirectories with a 4 digit year name {@code \d{4}}
     and return the date of the oldest directory tree where
     the month and day directories can be parsed to a digit.
     */
    public static SeisCalendar getOldestDate(File root) {
        // Returns the earliest date over every year directory at any depth. It is null when root
        // is null or unreadable, or when no year yields a date.
        SeisCalendar old = null;
        if (root != null) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File child : root.listFiles()) {
                    if ( (child.getName() != null) && (child.getName().matches("\\d{4}"))) {
                        SeisCalendar cal = getOldestDateForYearDir(child);
                        if (cal != null) {
                            if (old == null) {
                                old = cal;
                            } else if (cal.before(old)) {
                                old = cal;
                            }
                        }
                        
                    } else {
                        SeisCalendar cal = getOldestDate(child);
                        if (cal != null) {
                            if (old == null) {
                                old = cal;
                            } else if (cal.before(old)) {
                                old = cal;
                            }
                        }
                    }
                }
            }
        }
        return old;
    }

    /**
     Deletes archive files for the oldest data until the
     percent space used is less than a trim value.
     @param root The top of the archive
     @param triggerPercent amount used to trigger the deletion
     @param trimPercent amount to delete until
     @param minimumDays don't delete data for the most recent
     x days.
     */
    public static void deleteOverPercent(File root, 
                float triggerPercent, float trimPercent, int minimumDays) {
        // Nothing happens unless usage exceeds triggerPercent. minDays is now minus minimumDays,
        // and only days before it can be deleted.
        float pc = FileUtil.getPercentUsed(root);
        if (pc > triggerPercent) {
            SeisCalendar old = getOldestDate(root);
            SeisCalendar minDays = new SeisCalendar();
            minDays.addDays(-minimumDays);
            
            // Each pass deletes days strictly before old, then moves old forward a day and
            // re-reads usage. With oldest day 2023-03-01, the first pass removes only data dated
            // before 03-01 and old becomes 03-02; if usage is still above trimPercent, the next
            // pass removes 03-01. The loop ends once usage is at or below trimPercent or old
            // reaches minDays.
            do  {
                if ( (old != null) && (minDays.after(old)) ){
                    deleteOldFiles(root, old.getYear(), old.getMonth(), old.getDay());
                    old.addDays(1);
                    pc = FileUtil.getPercentUsed(root);
                } else {
                    break;
                }
            } while ((old != null) && (pc > trimPercent) && (minDays.after(old)) );
        }
    }
    
    /**
     * Runs usage-based pruning with trigger 80, trim 75 and 20 protected days.
     */
    public static void main(String[] args){
        deleteOverPercent(new File("/home/user/archive"), 80, 75, 20);
    }
    
}
