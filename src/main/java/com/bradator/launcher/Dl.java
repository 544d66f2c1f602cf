/*
 * Downloads a game version's list, then its version JSON, client jar, libraries and asset objects
 * into a game folder. For these it tries a configurable mirror first and the official hosts
 * second, except for the asset index, which has a single source. list reads the manifest. download
 * wraps run, which parses the version JSON with the small J parser, builds one Task per file and
 * hands the tasks to a fixed pool of THREADS workers. Each worker calls fetchOne, which tries the
 * task's two URLs in turn, resumes .part files through downTo, and checks SHA-1 and size. Stage
 * text and progress go to the optional Cb, whose canceled flag is polled by the pool loop and
 * before each retry.
 */
package com.bradator.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class Dl {
    /**
     * Result codes of download. run counts any fetch result other than OK as a failed file.
     */
    static final int OK=0;
    static final int PARTIAL=1;
    static final int FAIL=2;
    static final int CANCEL=3;
    static final String MANIFEST_OFFICIAL="https://launchermeta.mojang.com/mc/game/version_manifest_v2.json";
    static final String MIRROR="https://bmclapi2.bangbang93.com";
    static final String LIB_OFFICIAL="https://libraries.minecraft.net/";
    static final String ASSET_OFFICIAL="https://resources.download.minecraft.net/";
    static final String UA="Bradator/1.8 (Android)";
    /**
     * Worker count for the pool built in run; it is read at each call, so a change applies to the
     * next download.
     */
    static int THREADS=12;
    /**
     * Host prefix for mirror URLs; every path appended to it begins with a slash.
     */
    static String base(){
        return setting("bradator.base",MIRROR);
    }

    /** A system property overrides an outside host's address; an empty value counts as unset. */
    static String setting(String key,String dflt){
        String v=System.getProperty(key);
        return v==null||v.isEmpty()?dflt:v;
    }

    /**
     * Progress sink passed through download. Every call site checks it for null first, and prog
     * may be called from several worker threads at once.
     */
    interface Cb{
        void stage(String text);
        void prog(int percent,int done,int total);
        boolean canceled();
    }
    /**
     * One manifest entry. list stores whatever J.str returns, so type and url may be null even
     * though they start as empty strings.
     */
    static final class Ver{
        String id="";
        String type="";
        String url="";
    }
    /**
     * Keeps the first manifest that downloads, mirror before official; if both fail, the last
     * exception is rethrown. Entries without an id are dropped, and a manifest lacking a versions
     * array gives an empty list.
     */
    static List<Ver> list() throws Exception{
        String[] urls=new String[]{
                base()+"/mc/game/version_manifest_v2.json",
                MANIFEST_OFFICIAL
        };
        String text=null;
        Exception last=null;
        for(String u:urls){
            try{
                text=getText(u);
                break;
            }catch(Exception e){
                last=e;
            }
        }
        if(text==null) throw last==null?new Exception("manifest 取不到"):last;

        Map<String,Object> root=J.map(J.parse(text));
        List<Object> versions=J.list(root.get("versions"));
        List<Ver> out=new ArrayList<Ver>();
        if(versions==null) return out;

        for(Object o:versions){
            Map<String,Object> m=J.map(o);
            Ver g=new Ver();
            g.id=J.str(m,"id");
            g.type=J.str(m,"type");
            g.url=J.str(m,"url");
            if(g.id!=null&&g.id.length()>0) out.add(g);
        }
        return out;
    }

    /**
     * Any exception from run, including a network or parse failure, becomes FAIL with its message
     * sent as a stage; CANCEL and PARTIAL come only from run's return value.
     */
    static int download(File gameRoot,Ver ver,Cb cb){
        try{
            return run(gameRoot,ver,cb);
        }catch(Exception e){
            if(cb!=null) cb.stage("出错："+e.getMessage());
            return FAIL;
        }
    }

    /**
     * Steps run in order: version JSON, file list, then parallel downloads. The version JSON and
     * the asset index are written before any file is fetched, so they stay on disk even after
     * PARTIAL or CANCEL.
     */
    private static int run(File gameRoot,final Ver ver,final Cb cb) throws Exception{
        stage(cb,"拉版本 json："+ver.id);
        // Mirror first; ver.url may be null or empty and is then skipped by the check in the loop.
        String[] urls=new String[]{
                base()+"/version/"+ver.id+"/json",
                ver.url
        };

        String text=null;
        Exception last=null;
        for(String u:urls){
            if(u==null||u.isEmpty()) continue;
            try{
                text=getText(u);
                break;
            }catch(Exception e){
                last=e;
            }
        }
        if(text==null) throw last==null?new Exception("版本 json 取不到"):last;

        Map<String,Object> root=J.map(J.parse(text));
        // child returns null for an id that resolves outside versions, for example one starting
        // with ../, so such an id fails here before anything is written.
        final File jsonDir=child(new File(gameRoot,"versions"),ver.id);
        if(jsonDir==null) throw new Exception("版本 id 无效："+ver.id);
        File jsonFile=child(jsonDir,ver.id+".json");
        File jarFile=child(jsonDir,ver.id+".jar");
        if(jsonFile==null||jarFile==null) throw new Exception("版本 id 无效："+ver.id);
        mkdirs(jsonDir);
        writeFile(jsonFile,text.getBytes("UTF-8"));

        // Every task is queued before any download starts, so total is known for the progress
        // percentages.
        List<Task> pending=new ArrayList<Task>();

        Map<String,Object> downs=J.map(root.get("downloads"));
        Map<String,Object> client=downs==null?null:J.map(downs.get("client"));
        if(client!=null){
            Task t=new Task();
            t.dst=jarFile.getAbsolutePath();
            t.size=J.num(client,"size");
            t.sha1=J.str(client,"sha1");
            // The mirror URL is built from the id and the JSON's own url is the fallback. A
            // missing size gives 0, which turns off the size checks in fetchOne.
            t.url=base()+"/version/"+ver.id+"/client";
            t.url2=J.str(client,"url");
            pending.add(t);
        }

        List<Object> libs=J.list(root.get("libraries"));
        if(libs!=null){
            for(Object lo:libs){
                Map<String,Object> lib=J.map(lo);
                // Libraries whose rules deny this OS are skipped, as are those without a
                // downloads.artifact entry or a path.
                if(!ruleAllows(lib)) continue;

                Map<String,Object> dl=J.map(lib.get("downloads"));
                if(dl==null) continue;

                Map<String,Object> artifact=J.map(dl.get("artifact"));
                if(artifact==null) continue;

                String path=J.str(artifact,"path");
                if(path==null||path.isEmpty()) continue;

                // A path that resolves outside libraries gives null and the library is silently
                // skipped.
                File libFile=child(new File(gameRoot,"libraries"),path);
                if(libFile==null) continue;

                Task t=new Task();
                t.dst=libFile.getAbsolutePath();
                t.size=J.num(artifact,"size");
                t.sha1=J.str(artifact,"sha1");
                t.url=base()+"/maven/"+path;
                t.url2=LIB_OFFICIAL+path;
                pending.add(t);
            }
        }

        // The asset index is fetched only from its own URL, with no mirror; if that fails, the
        // exception ends run and download returns FAIL.
        Map<String,Object> assetIndex=J.map(root.get("assetIndex"));
        if(assetIndex!=null){
            final String id=J.str(assetIndex,"id");
            String url=J.str(assetIndex,"url");
            if(url!=null&&!url.isEmpty()){
                String idxText=getText(url);
                Map<String,Object> idx=J.map(J.parse(idxText));
                Map<String,Object> objs=J.map(idx.get("objects"));
                List<Map<String,Object>> objectList=null;
                if(objs!=null){
                    objectList=new ArrayList<Map<String,Object>>();
                    // J.map gives null for a value that is not an object; J.str and J.num then
                    // return null and 0, so such entries are skipped below.
                    for(Object o:objs.values()) objectList.add(J.map(o));
                }

                File idxDir=new File(gameRoot,"assets/indexes");
                // A missing index id saves the file as index.json.
                File idxFile=child(idxDir,(id==null?"index":id)+".json");
                if(idxFile==null) throw new Exception("资源索引 id 无效："+id);
                mkdirs(idxDir);
                writeFile(idxFile,idxText.getBytes("UTF-8"));

                if(objectList!=null){
                    // An index may name one object under several names; it is fetched once.
                    HashSet<String> seen=new HashSet<String>();
                    for(Map<String,Object> obj:objectList){
                        String h=J.str(obj,"hash");
                        long size=J.num(obj,"size");
                        if(h==null||h.length()<2||!seen.add(h)) continue;

                        // Objects are filed under a folder named by the first two hash characters,
                        // e.g. hash abcd... goes to assets/objects/ab/abcd..., and the hash
                        // doubles as the expected SHA-1.
                        String prefix=h.substring(0,2);
                        File objFile=child(new File(gameRoot,"assets/objects"),prefix+"/"+h);
                        if(objFile==null) continue;
                        Task t=new Task();
                        t.dst=objFile.getAbsolutePath();
                        t.size=size;
                        t.sha1=h;
                        t.url=base()+"/assets/"+prefix+"/"+h;
                        t.url2=ASSET_OFFICIAL+prefix+"/"+h;
                        pending.add(t);
                    }
                }
            }
        }

        // Progress is d*100/total with integer division, e.g. 37 of 250 done gives 14; the
        // total<=0 branch only guards the division.
        final int total=pending.size();
        final AtomicInteger done=new AtomicInteger(0);
        final AtomicInteger fail=new AtomicInteger(0);

        stage(cb,"共 "+total+" 个文件，开始下载");
        prog(cb,0,0,total);

        // Workers finish in any order, so prog calls from different threads can arrive out of
        // order.
        ExecutorService pool=Executors.newFixedThreadPool(THREADS);
        for(final Task t:pending){
            pool.execute(new Runnable(){
                public void run(){
                    int result=fetch(t,cb);
                    if(result!=OK) fail.incrementAndGet();
                    int d=done.incrementAndGet();
                    prog(cb,total<=0?100:d*100/total,d,total);
                }
            });
        }

        // shutdown lets queued tasks still run. The loop polls for cancel every 400 ms;
        // shutdownNow interrupts workers, so one sleeping between retries returns 1 at once.
        pool.shutdown();
        while(!pool.awaitTermination(400,TimeUnit.MILLISECONDS)){
            if(cb!=null&&cb.canceled()){
                pool.shutdownNow();
                return CANCEL;
            }
        }
        // Workers fail every queued task once canceled, so the pool can empty before a poll sees
        // the flag; the cancel is checked again here. Otherwise any failed task makes the whole
        // result PARTIAL; files that did arrive stay on disk.
        if(cb!=null&&cb.canceled()) return CANCEL;
        return fail.get()>0?PARTIAL:OK;
    }

    // The last rule matching "linux" (or any OS) decides, as in Boot.allowed.
    static boolean ruleAllows(Map<String,Object> lib){
        List<Object> rules=J.list(lib.get("rules"));
        // Without rules a library is allowed. With rules, allow starts false, so a list whose
        // rules all name another OS denies it.
        if(rules==null||rules.isEmpty()) return true;

        boolean allow=false;
        for(Object ro:rules){
            Map<String,Object> r=J.map(ro);
            String action=J.str(r,"action");
            Map<String,Object> os=J.map(r.get("os"));
            String name=os==null?null:J.str(os,"name");
            // A rule without an os name applies everywhere, and each applying rule overwrites the
            // last, e.g. allow-all followed by disallow-linux ends false.
            boolean applies=name==null||"linux".equals(name);
            if(applies) allow="allow".equals(action);
        }
        return allow;
    }

    private static int fetch(Task t,Cb cb){
        // Mirror URL first, official second.
        return fetchOne(new String[]{t.url,t.url2},new File(t.dst),t.size,t.sha1,cb);
    }

    /**
     * Returns OK or 1. An existing file of the expected size is accepted without hashing; when
     * expect is 0 the file is fetched again every time.
     */
    static int fetchOne(String[] urls,File file,long expect,String sha,Cb cb){
        if(urls==null) urls=new String[0];
        if(file.isFile()&&expect>0&&file.length()==expect) return OK;

        int urlCount=urls.length;
        if(urlCount==0) return 1;

        // Three attempts cycle through the URLs; with two URLs the order is mirror, official,
        // mirror. A null or empty URL uses up its attempt.
        for(int i=0;i<3;i++){
            if(cb!=null&&cb.canceled()) return 1;

            String u=urls[i%urlCount];
            if(u==null||u.isEmpty()) continue;
            try{
                mkdirs(file.getParentFile());
                downTo(u,file);

                // Only a 40-character hash is checked. A hash or size mismatch deletes the file
                // and moves to the next attempt without the back-off sleep.
                if(sha!=null&&sha.length()==40){
                    String actual=sha1(file);
                    if(!actual.equalsIgnoreCase(sha)){
                        file.delete();
                        continue;
                    }
                }

                if(expect>0&&file.length()!=expect){
                    file.delete();
                    continue;
                }
                return OK;
            }catch(Exception e){
                try{
                    // After an exception the wait grows with the attempt: 250, 500, then 750 ms.
                    // An interrupt, as from shutdownNow, gives up at once.
                    Thread.sleep(250L*(i+1));
                }catch(InterruptedException ignored){
                    return 1;
                }
            }
        }
        return 1;
    }

    private static void downTo(String url,File file) throws Exception{
        // Bytes go to a .part sibling, and only a complete part replaces the target. The part's
        // current length is the resume offset.
        File part=new File(file.getAbsolutePath()+".part");
        long done=part.isFile()?part.length():0;

        HttpURLConnection c=open(url,done,true);
        int code=c.getResponseCode();
        // open does not throw for a resume, so any answer other than 200 or 206 drops the offset
        // and asks again without Range; that second open throws on its own errors.
        if(done>0&&code!=206&&code!=200){
            c.disconnect();
            done=0;
            c=open(url,0,false);
            code=c.getResponseCode();
        }
        if(code<200||code>=300){
            c.disconnect();
            throw new Exception("HTTP "+code);
        }

        // A 200 to a ranged request carries the whole file, so writing restarts at offset 0 and
        // overwrites the part instead of appending.
        boolean append=(done>0&&code==206);
        long contentLength=c.getContentLength();
        if(!append){
            done=0;
        }
        // A 206 response reports only the remaining bytes; compare against the full size.
        if(append&&contentLength>0){
            contentLength+=done;
        }

        InputStream in=c.getInputStream();
        FileOutputStream fos=new FileOutputStream(part,append);
        byte[] buf=new byte[8192];
        try{
            int n;
            while((n=in.read(buf))>=0){
                fos.write(buf,0,n);
                done+=n;
                // The length is checked as data arrives, so an overlong body throws before it
                // ends.
                if(contentLength>0&&done>contentLength) throw new Exception("长度超出");
            }
        }finally{
            try{fos.close();}catch(Exception ignored){}
            try{in.close();}catch(Exception ignored){}
            c.disconnect();
        }

        // A short body also throws and leaves the part in place, so the next attempt resumes from
        // its length. When the length is unknown (-1), both checks are skipped.
        if(contentLength>0&&done!=contentLength) throw new Exception("没下完 "+done+"/"+contentLength);

        // The old target is deleted before the rename; if renameTo still returns false, the part
        // is copied into place through memory and then deleted.
        if(file.exists()) file.delete();
        if(!part.renameTo(file)){
            writeFile(file,readAll(part));
            part.delete();
        }
    }

    private static byte[] readAll(File file) throws Exception{
        FileInputStream in=new FileInputStream(file);
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        byte[] buf=new byte[8192];
        try{
            int n;
            while((n=in.read(buf))>=0) out.write(buf,0,n);
        }finally{
            in.close();
        }
        return out.toByteArray();
    }

    private static HttpURLConnection open(String url,long from,boolean ranged) throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
        // Waits at most 15 s to connect and 25 s between reads.
        c.setConnectTimeout(15000);
        c.setReadTimeout(25000);
        c.setRequestProperty("User-Agent",UA);
        c.setInstanceFollowRedirects(true);
        // Range is sent only when resuming; redirects are followed and non-2xx responses throw
        // here, except to a resume, which downTo starts again from zero.
        if(ranged&&from>0) c.setRequestProperty("Range","bytes="+from+"-");

        // getResponseCode sends the request, so the returned connection already holds its status
        // for downTo to read.
        int code=c.getResponseCode();
        if((code<200||code>=300)&&!(ranged&&from>0)){
            c.disconnect();
            throw new Exception("HTTP "+code);
        }
        return c;
    }

    static HttpURLConnection open(String url) throws Exception{
        return open(url,0,false);
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8 whatever charset the response
     * names; open already throws on non-2xx.
     */
    static String getText(String url) throws Exception{
        HttpURLConnection c=open(url);
        InputStream in=c.getInputStream();
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        byte[] buf=new byte[8192];
        try{
            int n;
            while((n=in.read(buf))>=0) out.write(buf,0,n);
        }finally{
            try{in.close();}catch(Exception ignored){}
            c.disconnect();
        }
        return new String(out.toByteArray(),Charset.forName("UTF-8"));
    }

    /**
     * Streams the file through SHA-1 and returns 40 lowercase hex digits, which fetchOne compares
     * ignoring case.
     */
    static String sha1(File file) throws Exception{
        MessageDigest md=MessageDigest.getInstance("SHA-1");
        FileInputStream in=new FileInputStream(file);
        byte[] buf=new byte[8192];
        try{
            int n;
            while((n=in.read(buf))>=0) md.update(buf,0,n);
        }finally{
            in.close();
        }

        byte[] bytes=md.digest();
        StringBuilder sb=new StringBuilder();
        for(byte b:bytes) sb.append(String.format("%02x",b));
        return sb.toString();
    }

    /**
     * A null directory, as from a file without a parent, is ignored. A failed mkdirs is not
     * reported, so the later write raises the error.
     */
    static void mkdirs(File dir){
        if(dir!=null&&!dir.isDirectory()) dir.mkdirs();
    }

    /**
     * Returns base/rel only when its canonical path lies inside base, else null. The added
     * separator keeps a sibling such as libraries2 from passing as inside libraries, and canonical
     * paths also resolve symlinks.
     */
    private static File child(File base,String rel) throws Exception{
        if(rel==null) return null;
        File f=new File(base,rel);
        String b=base.getCanonicalPath();
        if(!b.endsWith(File.separator)) b+=File.separator;
        return f.getCanonicalPath().startsWith(b)?f:null;
    }

    /**
     * Creates parent folders and replaces any existing content.
     */
    static void writeFile(File file,byte[] data) throws Exception{
        mkdirs(file.getParentFile());
        FileOutputStream out=new FileOutputStream(file);
        try{
            out.write(data);
        }finally{
            out.close();
        }
    }

    private static void stage(Cb cb,String text){
        if(cb!=null) cb.stage(text);
    }

    private static void prog(Cb cb,int percent,int done,int total){
        if(cb!=null) cb.prog(percent,done,total);
    }

    /**
     * One file to fetch. url is the mirror, url2 the official fallback and dst an absolute path; a
     * size of 0 or a sha1 that is not 40 characters turns that check off.
     */
    private static final class Task{
        String url;
        String url2;
        String dst;
        long size;
        String sha1;
    }

    /**
     * Typed accessors over the parsed tree return null or 0 instead of throwing when a value is
     * missing or has another type.
     */
    static final class J{
        static Map<String,Object> map(Object o){
            return o instanceof Map?(Map<String,Object>)o:null;
        }

        static List<Object> list(Object o){
            return o instanceof List?(List<Object>)o:null;
        }

        static String str(Map<String,Object> m,String key){
            if(m==null) return null;
            Object v=m.get(key);
            return v instanceof String?(String)v:null;
        }

        /**
         * The parser makes every number a Double, so sizes arrive as Double and are truncated to
         * long; a Long is accepted too.
         */
        static long num(Map<String,Object> m,String key){
            if(m==null) return 0;
            Object v=m.get(key);
            if(v instanceof Double) return ((Double)v).longValue();
            if(v instanceof Long) return ((Long)v).longValue();
            return 0;
        }

        /**
         * Lenient recursive-descent parsing that yields HashMap, ArrayList, String, Double,
         * Boolean and null. It stops after the first value and ignores any text after it.
         */
        static Object parse(String text){
            return new JsonParser(text).value();
        }

        private static final class JsonParser{
            final String s;
            /**
             * Read position in s, shared by all methods; each method leaves it just past what it
             * consumed.
             */
            int i;

            JsonParser(String text){
                s=text;
            }

            void skipWhitespace(){
                while(i<s.length()&&Character.isWhitespace(s.charAt(i))) i++;
            }

            Object value(){
                skipWhitespace();
                if(i>=s.length()) return null;

                char c=s.charAt(i);
                if(c=='{') return obj();
                if(c=='[') return arr();
                if(c=='"') return str();
                // Literals are recognized by their first letter alone and skipped by length, e.g.
                // true advances 4 characters; the rest of the word is not checked.
                if(c=='t'){
                    i+=4;
                    return Boolean.TRUE;
                }
                if(c=='f'){
                    i+=5;
                    return Boolean.FALSE;
                }
                if(c=='n'){
                    i+=4;
                    return null;
                }
                return number();
            }

            /**
             * Keys are read through str, so an unquoted key runs up to the next quote. A missing
             * colon is tolerated, and a duplicate key keeps its last value.
             */
            Map<String,Object> obj(){
                Map<String,Object> m=new HashMap<String,Object>();
                i++;
                skipWhitespace();
                if(i<s.length()&&s.charAt(i)=='}'){
                    i++;
                    return m;
                }

                while(i<s.length()){
                    skipWhitespace();
                    String key=str();
                    skipWhitespace();
                    if(i<s.length()&&s.charAt(i)==':') i++;
                    m.put(key,value());

                    skipWhitespace();
                    if(i<s.length()&&s.charAt(i)==','){
                        i++;
                        continue;
                    }
                    // Anything but a comma ends the object. A closing brace is consumed if
                    // present; otherwise the object parsed so far is returned.
                    if(i<s.length()&&s.charAt(i)=='}') i++;
                    break;
                }
                return m;
            }

            List<Object> arr(){
                List<Object> list=new ArrayList<Object>();
                i++;
                skipWhitespace();
                if(i<s.length()&&s.charAt(i)==']'){
                    i++;
                    return list;
                }

                while(i<s.length()){
                    list.add(value());
                    skipWhitespace();
                    if(i<s.length()&&s.charAt(i)==','){
                        i++;
                        continue;
                    }
                    if(i<s.length()&&s.charAt(i)==']') i++;
                    break;
                }
                return list;
            }

            /**
             * Decodes the standard escapes. A backslash-u escape takes four hex digits as one
             * UTF-16 unit, so a surrogate pair comes out as two chars. An unknown escape keeps the
             * escaped character, and a missing closing quote reads to the end of the text.
             */
            String str(){
                StringBuilder sb=new StringBuilder();
                if(i<s.length()&&s.charAt(i)=='"') i++;
                while(i<s.length()){
                    char c=s.charAt(i++);
                    if(c=='"') break;
                    if(c=='\\'&&i<s.length()){
                        char e=s.charAt(i++);
                        switch(e){
                            case'"':sb.append('"');break;
                            case'\\':sb.append('\\');break;
                            case'/':sb.append('/');break;
                            case'b':sb.append('\b');break;
                            case'f':sb.append('\f');break;
                            case'n':sb.append('\n');break;
                            case'r':sb.append('\r');break;
                            case't':sb.append('\t');break;
                            case'u':
                                if(i+4<=s.length()){
                                    sb.append((char)Integer.parseInt(s.substring(i,i+4),16));
                                    i+=4;
                                }
                                break;
                            default:
                                sb.append(e);
                                break;
                        }
                    }else{
                        sb.append(c);
                    }
                }
                return sb.toString();
            }

            /**
             * Consumes the longest run of digits, signs, dots and exponent letters and parses it
             * as a double. Text that does not parse, such as a lone minus, gives 0.0, and a
             * character that starts no value consumes nothing and also gives 0.0.
             */
            Double number(){
                int from=i;
                while(i<s.length()){
                    char c=s.charAt(i);
                    if((c>='0'&&c<='9')||c=='-'||c=='+'||c=='.'||c=='e'||c=='E'){
                        i++;
                        continue;
                    }
                    break;
                }

                try{
                    return Double.valueOf(s.substring(from,i));
                }catch(Exception e){
                    return Double.valueOf(0);
                }
            }
        }
    }
}
