/*
 * Shows a list of single-line titles for either modules or books, depending on which constructor
 * ran. In module mode, the constructor copies each book's chapters onto the modules whose bookid
 * matches that book's id, then sorts the modules by pos. In book mode, the books are sorted by
 * weight and getItem wraps a book in a new Module. Every accessor branches on whether moduleList
 * is null, and isModule reports which constructor was used.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Book;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Module;

public class LearnbookSectionedAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Module> moduleList;
    private List<Book> bookList;
    /**
     * Set to true only by the module constructor; isModule returns it.
     */
    private boolean withModule;

    private Context context;

    public LearnbookSectionedAdapter(Context context, List<Module> moduleList, List<Book> bookList) {

        this.context = context;
        this.bookList = bookList;
        this.moduleList = moduleList;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        withModule = true;

        // Chapters are attached to modules before the modules are sorted; matching is by id, so
        // the order does not matter.
        rebuildList(this.moduleList, this.bookList);

        //  Сортировка происходит здесь!

        Collections.sort(this.moduleList, new ModuleWeightComparator());
    }

    public LearnbookSectionedAdapter(Context context, List<Book> bookList) {
        this.context = context;
        this.bookList = bookList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        withModule = false;

        //  Сортировка происходит здесь!

        Collections.sort(this.bookList, new BookWeightComparator());
    }

    @Override
    public int getCount() {
        // moduleList is null only after the book-only constructor ran, so that case counts books.
        if (moduleList == null) return bookList.size();
        else return moduleList.size();
    }

    @Override
    public Object getItem(int position) {
        if (moduleList == null) {
            // Builds a new Module on each call, with id and weight parsed from strings: book id
            // "12" and weight "3" give bookid 12 and pos 3.
            Module tempMod = new Module();
            tempMod.setBookid(Integer.parseInt(bookList.get(position).getId()));
            tempMod.setName(bookList.get(position).getName());
            tempMod.setPos(Integer.parseInt(bookList.get(position).getWeight()));
            tempMod.setChapters(bookList.get(position).getChapters());
            return tempMod;
        } else {
            // Returns null when the module's book is not in bookList, so callers must handle a
            // null item.
            if (isBookLocallyExistsOrItsOnline(position)) {
                return moduleList.get(position);
            } else {
                // TODO Сообщение пользователю о том, что книга не скачана и он не онлайн
                return null;
            }
        }
    }

    @Override
    public long getItemId(int position) {

        // Any exception falls back to 0, for example a book id that is not numeric.
        long l_id = 0;

        try {
            if (moduleList == null) {
                l_id = Long.parseLong(bookList.get(position).getId());
            } else {
                // In module mode the row id is the book id, so modules that share a book also
                // share a row id.
                l_id = moduleList.get(position).getBookid();
            }
        }

        catch (Exception e){
            l_id=0;
            e.printStackTrace();
        }
        return l_id;
    }

    public String getItemTitle(int position) {
        if (moduleList == null) {
            return bookList.get(position).getName();
        } else {
            return moduleList.get(position).getName();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View v = convertView;

        if (v == null) {
            holder = new ViewHolder();

            v = inflater.inflate(R.layout.list_item_1, null);

            holder.title = (TextView) v.findViewById(R.id.list_item_title);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        if (moduleList == null) {
            holder.title.setText(bookList.get(position).getName());
        } else {
            holder.title.setText(moduleList.get(position).getName());
        }

        return v;
    }

    /**
     * Checks every module against every book. A module with no matching book keeps its existing
     * chapters, and if several books match, the last one wins.
     */
    private void rebuildList(List<Module> moduleList, List<Book> bookList) {
        for (Module module : moduleList) {
            for (Book book : bookList) {
                // Compares as strings: bookid 7 becomes "7", so a book id written "07" would not
                // match.
                if (book.getId().equals("" + module.getBookid())) {
                    module.setChapters(book.getChapters());
                }
            }
        }
    }

    private boolean isBookLocallyExistsOrItsOnline(int position) {
        try {
            // A bookid of 0 counts as available without any book. A null bookid throws on unboxing
            // here, and the catch returns false.
            if (moduleList.get(position).getBookid() == 0) return true;

            for (Book oneBook : bookList) {
                // Each book id is parsed as an int; a book id that is not numeric throws and ends
                // the search with false.
                if (moduleList.get(position).getBookid() != null && Integer.parseInt(oneBook.getId()) == moduleList.get(position).getBookid())
                    return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isModule() {
        return withModule;
    }

    /**
     * Orders books by ascending weight, with each weight string parsed as an int.
     */
    private class BookWeightComparator implements Comparator<Book> {
        @Override
        public int compare(Book book1, Book book2) {
            return Integer.parseInt(book1.getWeight()) - Integer.parseInt(book2.getWeight());
        }
    }

    /**
     * Orders modules by ascending pos; pos is already an int, so nothing is parsed.
     */
    private class ModuleWeightComparator implements Comparator<Module> {
        @Override
        public int compare(Module module1, Module module2) {
            return module1.getPos() - module2.getPos();
        }
    }

    static class ViewHolder {

        TextView title;
    }
}
