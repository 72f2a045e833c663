/*
 * RecyclerView adapter with one TextView row per year, counting yearSpan rows from the config's
 * firstYear. Binding formats the year in the default locale and sets a content description that
 * uses a separate string when the row is the current UTC year.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.sysaza.androidipcamera.R;

import java.util.Calendar;
import java.util.Locale;

public final class YearAdapter extends RecyclerView.Adapter {
    public final MaterialCalendar calendar;

    public YearAdapter(MaterialCalendar calendar) {
        this.calendar = calendar;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new YearViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(
                R.layout.mtrl_calendar_year, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        YearViewHolder holder = (YearViewHolder) viewHolder;
        // Position 0 maps to firstYear, so with firstYear 1900 position 5 shows 1905.
        int year = calendar.state.config.firstYear + position;
        holder.text.setText(String.format(Locale.getDefault(), "%d", year));

        TextView yearText = holder.text;
        final Context context = yearText.getContext();
        // The current year is taken from a UTC calendar, so rows are compared against the UTC
        // year, not the local one.
        yearText.setContentDescription(CalendarUtils.getUtcCalendar().get(Calendar.YEAR) == year
                ? String.format(
                context.getString(R.string.mtrl_picker_navigate_to_current_year_description), year)
                : String.format(context.getString(R.string.mtrl_picker_navigate_to_year_description), year));

        RecordingServer calendarStyle = calendar.server;
        Calendar thisYearCalendar = CalendarUtils.getUtcCalendar();
        Object yearCalendarStyle =
                thisYearCalendar.get(Calendar.YEAR) == year
                        ? calendarStyle.store
                        : calendarStyle.owner;
        throw null;
    }

    @Override
    public final int getItemCount() {
        // Row count equals yearSpan, matching the firstYear + position mapping.
        return calendar.state.yearSpan;
    }
}
