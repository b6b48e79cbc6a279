/*
 * Splits a string into lines on demand, treating \n, \r and \r\n as breaks and returning each line
 * without its break. hasNext scans from lineStart to the next break and caches the result in
 * lineEnd and breakLength. next relies on that cache: it calls hasNext itself, returns the cached
 * slice and moves lineStart past the break.
 */
package unnamed;

import java.util.Iterator;

public final class LineIterator implements Iterator, MarkerIterator {
   public final String text;
   // 0 = next line not searched yet, 1 = next line ready, 2 = no more lines.
   public int state;
   public int lineStart;
   public int lineEnd;
   // Length of the line break after the current line, or -1 once the last line was found.
   public int breakLength;

   public LineIterator(String text) {
      this.text = text;
   }

   @Override
   public final boolean hasNext() {
      if (this.state != 0) {
         return this.state == 1;
      } else if (this.breakLength < 0) {
         this.state = 2;
         return false;
      } else {
         String str = this.text;
         int lEnd = str.length();
         int i = this.lineStart;

         int l;
         for(l = str.length(); i < l; ++i) {
            char c = str.charAt(i);
            if (c == '\r' || c == '\n') {
               lEnd = i;
               l = 1;
               int rn = i + 1;
               // A \r directly followed by \n counts as one two-character break. For "a\r\nb", the
               // first line is "a", lineStart becomes 1+2=3, and the next line is "b".
               if (c == '\r' && rn < str.length() && str.charAt(rn) == '\n') {
                  l = 2;
               }

               this.state = 1;
               this.breakLength = l;
               this.lineEnd = lEnd;
               return true;
            }
         }

         // With no break left, the rest of the text is the last line, and it may be empty. So ""
         // gives one empty line, and "a\n" gives "a" then "".
         lEnd = i;
         l = -1;
         this.state = 1;
         this.breakLength = l;
         this.lineEnd = lEnd;
         return true;
      }
   }

   @Override
   public final Object next() {
      // Once hasNext has reported the end, this path runs on every later call, because breakLength
      // stays negative.
      if (!this.hasNext()) {
         IterationErrors.noMoreElements();
         return null;
      } else {
         this.state = 0;
         int end = this.lineEnd;
         int start = this.lineStart;
         this.lineStart = this.breakLength + end;
         return this.text.subSequence(start, end).toString();
      }
   }

   @Override
   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
