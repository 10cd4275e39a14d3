package blocks.gphone.ui;

public

class RunLengthEncoding {
	 /**
	  * Walks the grid with the first index changing fastest, moving to the next second index when
	  * it wraps. Each run becomes two chars: the length, then the value. Both are cast to char, so
	  * each is kept in 16 bits.
	  */
	 public  String encode(Integer[][] source){
		 StringBuffer dest=new StringBuffer();//'dest' will need to hold size.x * size.y pairs at most (16 bits each, unsigned)
		    int x=0;
		    int y=0;
		    int xx=1;
		    int yy=0;
		    if(xx==source.length){xx=0;yy++;}
		    for(int i=0;i<source.length*source[0].length;i++){
		        int runLength=1;
		        // Values are compared as Integer objects with ==, not with equals().
		        while(i+1<source.length*source[0].length&&source[x][y]==source[xx][yy]) {//let characters wrap to next line
		            x++;
		            if(x==source.length){x=0;y++;}
		            xx=x+1;
		            if(xx==source.length){xx=0;yy++;}
		            i++;
		            runLength++;
		        }
		        // each run is stored as a (length, value) pair of chars
		        dest.append((char) runLength);
		        dest.append( (char) source[x][y].intValue());
		            
		        // Steps past the last cell of the run, using the same wrap rule as the loop.
		        x++;
		        if(x==source.length){x=0;y++;}
		        xx=x+1;
		        if(xx==source.length){xx=0;yy++;}
		    }
		    return dest.toString();
		 }
	
		   public  void decode(String source,Integer[][]   dest){
		    int start=0;
		    int x=0;
		    int y=0;
		    for(int j=0;j<source.length();j+=2){
		        int count=source.charAt(j);
		        int value=source.charAt(j+1);
		        for(int n=start;n<start+count;n++){
		            dest[x][y]= value;
		            x++;if(x==dest.length){x=0;y++;}
		        }
		        // start only tracks how many cells have been written so far. The writing position
		        // is held in x and y.
		        start+=count;
		    }
		}
		    
}
