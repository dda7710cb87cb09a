/*
 * Evaluates the SQL current_date, current_time and current_timestamp columns from the system
 * clock. prepareType picks the DATE, TIME or DATETIME type from the id. computeValue reads that
 * type back from value and stores the current instant in the matching form. getQueryString renders
 * the expression as its keyword name.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.query.DbsQuery;

import java.util.Date;
import java.util.TimeZone;

public class FuncTimeCols extends ExpValueExpression
{
  public FuncTimeCols(int id)
  {
      super(EXP_TIMECOLS, id);
  }

  public void computeValue() throws DbsException
  {
      Date d = new Date();
      long now = d.getTime();

      // DATE and TIME values get the default time zone's offset added, so they hold local
      // wall-clock time, while DATETIME keeps the raw UTC milliseconds.
      if (value.type.type != DbsType.DATETIME)
      {
          /* if current_date, current_time return type need to add timezone offset */

           TimeZone tz = TimeZone.getDefault();
           now += (long)tz.getOffset(now);
      }

      // Shifts Unix-epoch milliseconds onto DbsVariant's own base by adding its
      // FIRST_MILLISECOND_OF_1970 constant.
      now += DbsVariant.FIRST_MILLISECOND_OF_1970;

      if (value.type.type == DbsType.DATE)
      {
          value.setDate(now);
      }
      else if (value.type.type == DbsType.TIME)
      {
          value.setTime(now);
      }
      else
      {
          value.setDateTime(now);
      }
  }

  public DbsType prepareType() throws DbsException
  {
      DbsType t;

      // Any id other than the date and time ids, current_timestamp's included, yields DATETIME.
      if (id == 30210)
      {
          t = DbsType.dateType;
      }
      else if (id == 30220)
      {
          t = DbsType.timeType;
      }
      else
      {
          t = DbsType.datetimeType;
      }

      return t;
  }

  /**
   * Returns null for ids other than the three time columns.
   */
  public String getTmpName()
  {
      if (id == 30210)
      {
          return "current_date";
      }
      else if (id == 30220)
      {
          return "current_time";
      }
      else if (id == 30230)
      {
          return "current_timestamp";
      }

      return null;
  }

  public String getQueryString(DbsQuery query) throws DbsException
  {
      return getTmpName();
  }
}
