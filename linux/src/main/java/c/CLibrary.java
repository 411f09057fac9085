/*
 * Binds the process's C library through JNA so that Java code can call file, stat, terminal, stdio
 * and fcntl functions by name through the shared INSTANCE proxy. JNA creates both INSTANCE and
 * JNA_NATIVE_LIB once, when the interface is first initialized, and each call then goes straight
 * to the native symbol with the same name. The nested pointer types are opaque handles: Java never
 * reads their fields, so callers supply native memory of the right size and pass it through. The
 * int constants carry flag, mode and ioctl request values that callers combine and pass as
 * arguments. Streams follow the C order: fopen, fdopen or popen first, then reads and writes, then
 * fclose or pclose.
 */
package c;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.ochafik.lang.jnaerator.runtime.NativeSizeByReference;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * JNA picks the native symbol from the method name alone, so each Pointer, String or ByteBuffer
 * overload of one name calls the same C function with a different argument conversion.
 */
public interface CLibrary extends Library {

	/**
	 * Only carries an address: the v* printf and scanf functions read their arguments through it,
	 * so it must point at a va_list that is still live in native code.
	 */
	public static class __gnuc_va_list extends PointerType {


		public __gnuc_va_list(Pointer address) {
			super(address);
		}


		public __gnuc_va_list() {
			super();
		}

	};


	/**
	 * Callers allocate native memory at least as large as the C struct termios, fill it with
	 * tcgetattr, change it with the cf* functions, and then apply it with tcsetattr.
	 */
	public static class termios extends PointerType {


		/**
		 * The memory behind the given Pointer belongs to the caller and must stay allocated for as
		 * long as native calls use this handle.
		 */
		public termios(Pointer address) {
			super(address);
		}


		/**
		 * Leaves the address null; JNA uses a no-argument constructor like this to build handle
		 * objects that native calls return.
		 */
		public termios() {
			super();
		}

	};


	/**
	 * Returned by fopen, fdopen, freopen, popen, tmpfile and fmemopen; a NULL result from C
	 * arrives in Java as null, so check it before the first use.
	 */
	public static class _IO_FILE extends PointerType {


		public _IO_FILE(Pointer address) {
			super(address);
		}



		public _IO_FILE() {
			super();
		}

	};

	/**
	 * futimens and utimensat read two consecutive structs from this address, so the memory must
	 * hold both.
	 */
	public static class timespec extends PointerType {
		public timespec(Pointer address) {
			super(address);
		}

		public timespec() {
			super();
		}
	}


	/**
	 * The memory must be at least as large as the native struct stat; stat, lstat, fstat and
	 * fstatat write into it and return 0 on success or -1 on failure.
	 */
	public static class stat extends PointerType {


		public stat(Pointer address) {
			super(address);
		}


		public stat() {
			super();
		}

	};


	/**
	 * Windows loads msvcrt and every other platform loads libc, yet the signatures and constants
	 * below follow the C library, so on Windows only the functions that msvcrt exports can be
	 * called.
	 */
	public static final String JNA_LIBRARY_NAME = (Platform.isWindows() ? "msvcrt" : "c");
	/**
	 * Gives direct symbol and global-variable lookup in the same library.
	 * NativeLibrary.getInstance caches by name, so this shares a handle with the one INSTANCE
	 * loads.
	 */
	public static final NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(CLibrary.JNA_LIBRARY_NAME);
	/**
	 * JNA looks up each function the first time it is called, so a missing symbol throws
	 * UnsatisfiedLinkError at that call. If the library itself fails to load, the first access to
	 * the interface fails during initialization.
	 */
	public static final CLibrary INSTANCE = (CLibrary)Native.loadLibrary(CLibrary.JNA_LIBRARY_NAME, CLibrary.class);

	/**
	 * The SIOC*, TIOC*, TC* and FIO* values are ioctl request codes written in decimal; pass them
	 * unchanged as ioctl's request argument.
	 */
	public static final int SIOCSIFDSTADDR = (35096);
	public static final int TIOCPKT_DOSTOP = (32);
	/**
	 * The S_IF* values are file-type codes; compare them only after masking st_mode with S_IFMT,
	 * because the low bits hold permissions.
	 */
	public static final int S_IFCHR = (8192);
	public static final int S_IXOTH = (1);
	public static final int F_LOCK = (1);
	public static final int TIOCGLCKTRMIOS = (21590);
	public static final int F_TLOCK = (2);
	public static final int SIOCDELDLCI = (35201);
	public static final int S_IFLNK = (40960);
	public static final int F_TEST = (3);
	public static final int SEEK_END = (2);
	public static final int TCXONC = (21514);
	public static final int SIOCGIFENCAP = (35109);
	public static final int FIOASYNC = (21586);
	public static final int TIOCPKT_FLUSHWRITE = (2);
	public static final int S_IEXEC = (64);
	public static final int SIOCADDDLCI = (35200);
	/**
	 * S_IFMT is 61440, octal 0170000. For a directory with mode 040755, 16877 & 61440 = 16384,
	 * which equals S_IFDIR.
	 */
	public static final int S_IFMT = (61440);
	public static final int SIOCSIFTXQLEN = (35139);
	public static final int F_SETLK64 = (6);
	public static final int TIOCGSOFTCAR = (21529);
	public static final int TIOCPKT_STOP = (4);
	public static final int R_OK = (4);
	public static final int TIOCSCTTY = (21518);
	public static final int LOCK_EX = (2);
	public static final int FIONCLEX = (21584);
	/**
	 * The TIOCPKT_* values other than DATA are single bits (1 through 64), so one packet-mode
	 * status byte can report several of them ORed together.
	 */
	public static final int TIOCPKT_DATA = (0);
	public static final int SIOCRTMSG = (35085);
	public static final int SIOCGIFSLAVE = (35113);
	public static final int SIOCGIFCONF = (35090);
	public static final int TIOCSERGETMULTI = (21594);
	public static final int TIOCCONS = (21533);
	public static final int F_EXLCK = (4);
	public static final int SIOCSIFPFLAGS = (35124);
	public static final int TCSBRK = (21513);
	public static final int S_IREAD = (256);
	public static final int SIOCSIFMTU = (35106);
	/**
	 * O_CLOEXEC goes into the flags of open or openat. FD_CLOEXEC (1) is the separate bit that
	 * F_GETFD and F_SETFD read and write on an open descriptor.
	 */
	public static final int O_CLOEXEC = (524288);
	public static final int O_DIRECTORY = (65536);
	public static final int TIOCEXCL = (21516);
	public static final int LOCK_SH = (1);
	public static final int SIOCGIFMTU = (35105);
	public static final int POSIX_FADV_DONTNEED = (4);
	public static final int TIOCLINUX = (21532);
	public static final int O_DSYNC = (4096);
	public static final int SIOCSIFENCAP = (35110);
	public static final int O_NOCTTY = (256);
	public static final int F_GETLK64 = (5);
	public static final int ____FILE_defined = (1);
	public static final int S_IWGRP = (16);
	/**
	 * 1052672 is 1048576 + 4096, so O_SYNC also sets the O_DSYNC bit; O_RSYNC, O_FSYNC and FFSYNC
	 * share this value.
	 */
	public static final int O_SYNC = (1052672);
	public static final int S_IWUSR = (128);
	public static final int TIOCSPGRP = (21520);
	public static final int TIOCSBRK = (21543);
	public static final int LOCK_NB = (4);
	public static final int FAPPEND = (1024);
	public static final int O_WRONLY = (1);
	public static final int X_OK = (1);
	public static final int SIOCDEVPRIVATE = (35312);
	public static final int TIOCSRS485 = (21551);
	public static final int SIOCGRARP = (35169);
	public static final int TIOCSSERIAL = (21535);
	public static final int SIOCGIFDSTADDR = (35095);
	public static final int TIOCMGET = (21525);
	public static final int TIOCGSID = (21545);
	public static final int S_BLKSIZE = (512);
	/**
	 * Evaluates to 1030, an fcntl command that duplicates a descriptor and sets close-on-exec on
	 * the copy.
	 */
	public static final int F_DUPFD_CLOEXEC = (1024 + 6);
	public static final int FIONBIO = (21537);
	/**
	 * 07777 is 4095: the nine permission bits (0777) plus S_ISUID 04000, S_ISGID 02000 and S_ISVTX
	 * 01000.
	 */
	public static final int ALLPERMS = (07777);
	public static final int O_NOFOLLOW = (0400000);
	public static final int TIOCPKT_IOCTL = (64);
	public static final int AT_NO_AUTOMOUNT = (0x800);
	public static final int __FILE_defined = (1);
	public static final int SIOCGIFADDR = (35093);
	public static final int SIOCGIFBR = (35136);
	public static final int TIOCMBIS = (21526);
	public static final int _TERMIOS_H = (1);
	public static final int FD_CLOEXEC = (1);
	public static final int LOCK_UN = (8);
	public static final int SIOCGIFFLAGS = (35091);
	public static final int F_SETLKW = (7);
	public static final int SIOCSIFLINK = (35089);
	public static final int FNDELAY = (04000);
	public static final int AT_SYMLINK_FOLLOW = (0x400);
	public static final int TIOCMSET = (21528);
	public static final int O_APPEND = (02000);
	public static final int F_GETFL = (3);
	public static final int F_RDLCK = (0);
	public static final int TIOCVHANGUP = (21559);
	public static final int TCSETXW = (21557);
	public static final int S_IWRITE = (128);
	/**
	 * O_NONBLOCK, O_NDELAY, FNDELAY and FNONBLOCK are all 04000, so any of them sets the same bit
	 * in open or F_SETFL flags.
	 */
	public static final int O_NONBLOCK = (04000);
	public static final int TCSETXF = (21556);
	public static final int S_IFBLK = (24576);
	public static final int S_IFIFO = (4096);
	public static final int ACCESSPERMS = (0777);
	public static final int TIOCNXCL = (21517);
	public static final int SIOCGIFINDEX = (35123);
	public static final int SIOCGIFPFLAGS = (35125);
	public static final int S_IFSOCK = (49152);
	public static final int F_GETFD = (1);
	public static final int TCSETSW = (21507);
	public static final int TIOCSTI = (21522);
	public static final int SIOCSARP = (35157);
	public static final int O_RSYNC = (1052672);
	public static final int TIOCPKT_START = (8);
	public static final int TIOCMIWAIT = (21596);
	public static final int TCSETSF = (21508);
	public static final int SIOCSIFBR = (35137);
	public static final int POSIX_FADV_NOREUSE = (5);
	public static final int F_SETLK = (6);
	public static final int F_GETLK = (5);
	public static final int SIOCGIFHWADDR = (35111);
	public static final int POSIX_FADV_SEQUENTIAL = (2);
	public static final int SIOCGARP = (35156);
	public static final int SIOCSIFADDR = (35094);
	public static final int TIOCSWINSZ = (21524);
	public static final int F_DUPFD = (0);
	public static final int S_IROTH = (4);
	public static final int F_SETFL = (4);
	public static final int TCSETAW = (21511);
	public static final int F_SETFD = (2);
	public static final int SIOCDELRT = (35084);
	public static final int SIOCSRARP = (35170);
	public static final int SIOCSIFHWADDR = (35108);
	public static final int O_TRUNC = (01000);
	public static final int FIOQSIZE = (21600);
	public static final int TCSETAF = (21512);
	public static final int AT_SYMLINK_NOFOLLOW = (0x100);
	/**
	 * SEEK_SET, SEEK_CUR and SEEK_END (0, 1, 2) are the whence argument of fseek and fseeko.
	 */
	public static final int SEEK_SET = (0);
	public static final int S_IRGRP = (32);
	public static final int FASYNC = (020000);
	public static final int S_IFDIR = (16384);
	public static final int SIOCGIFMETRIC = (35101);
	public static final String P_tmpdir = ("/tmp");
	public static final int O_RDWR = (02);
	public static final int F_SHLCK = (8);
	public static final int SIOCDIFADDR = (35126);
	public static final int F_OK = (0);
	public static final int O_ASYNC = (020000);
	public static final int SIOCGIFNETMASK = (35099);
	public static final int SIOCADDRT = (35083);
	public static final int S_IRWXG = (070);
	public static final int SIOCSIFMAP = (35185);
	public static final int SIOCDRARP = (35168);
	public static final int S_IRWXO = (07);
	public static final int F_UNLCK = (2);
	/**
	 * The permission bits OR together: 0644 is S_IRUSR|S_IWUSR|S_IRGRP|S_IROTH = 256+128+32+4 =
	 * 420.
	 */
	public static final int S_IRWXU = (0700);
	public static final int TCSETA = (21510);
	public static final int FFSYNC = (1052672);
	/**
	 * FIONREAD and TIOCINQ share the value 21531.
	 */
	public static final int FIONREAD = (21531);
	/**
	 * The constants ending in _H only mirror header include guards and carry no runtime meaning.
	 */
	public static final int _FCNTL_H = (1);
	public static final int _SYS_IOCTL_H = (1);
	public static final int S_IXGRP = (8);
	public static final int TCGETA = (21509);
	public static final int S_ISVTX = (01000);
	public static final int SIOCPROTOPRIVATE = (35296);
	public static final int TCGETS = (21505);
	/**
	 * AT_EACCESS and AT_REMOVEDIR share 0x200, so what this bit means depends on which *at
	 * function receives it.
	 */
	public static final int AT_EACCESS = (0x200);
	public static final int FIOCLEX = (21585);
	public static final int TCGETX = (21554);
	public static final int SIOCGIFNAME = (35088);
	public static final int TCSBRKP = (21541);
	public static final int SIOCDARP = (35155);
	public static final int TCSETS = (21506);
	public static final int S_IWOTH = (2);
	public static final int O_RDONLY = (00);
	public static final int TCSETX = (21555);
	public static final int TIOCNOTTY = (21538);
	/**
	 * setbuf needs a buffer of at least BUFSIZ bytes.
	 */
	public static final int BUFSIZ = (8192);
	public static final int SIOCSIFFLAGS = (35092);
	public static final int TIOCPKT_NOSTOP = (16);
	public static final int SIOGIFINDEX = (35123);
	public static final int TIOCCBRK = (21544);
	public static final int F_GETOWN = (9);
	public static final int O_EXCL = (0200);
	public static final int DEFFILEMODE = (0666);
	public static final int SIOCGIFCOUNT = (35128);
	public static final int TCFLSH = (21515);
	public static final int SIOCGIFTXQLEN = (35138);
	public static final int SIOCSIFMETRIC = (35102);
	public static final int SEEK_CUR = (1);
	public static final int TIOCGSERIAL = (21534);
	public static final int TIOCGWINSZ = (21523);
	public static final int F_WRLCK = (1);
	public static final int TIOCSER_TEMT = (0x01);
	public static final int S_ISUID = (04000);
	public static final int TIOCPKT_FLUSHREAD = (1);
	public static final int AT_REMOVEDIR = (0x200);
	/**
	 * Masks the access mode out of open flags. For O_RDWR|O_APPEND = 2|1024 = 1026, 1026 & 3 = 2,
	 * which is O_RDWR; the access modes are values, not bits, so test them with ==.
	 */
	public static final int O_ACCMODE = (0003);
	/**
	 * F_ULOCK, F_LOCK, F_TLOCK and F_TEST (0 to 3) are the cmd values for lockf; F_TLOCK returns
	 * -1 instead of blocking when the region is locked.
	 */
	public static final int F_ULOCK = (0);
	public static final int TIOCOUTQ = (21521);
	public static final int W_OK = (2);
	public static final int F_SETLKW64 = (7);
	public static final int TIOCSERSETMULTI = (21595);
	public static final int FNONBLOCK = (04000);
	public static final int TIOCSLCKTRMIOS = (21591);
	public static final int TIOCGPGRP = (21519);
	public static final int SIOCSIFNAME = (35107);
	public static final int O_FSYNC = (1052672);
	public static final int TIOCGICOUNT = (21597);
	public static final int TIOCMBIC = (21527);
	/**
	 * Passing -100 as the fd of an *at function resolves relative paths against the current
	 * working directory.
	 */
	public static final int AT_FDCWD = (-100);
	public static final int SIOCSIFSLAVE = (35120);
	public static final int POSIX_FADV_RANDOM = (1);
	public static final int _STDIO_H = (1);
	public static final int TIOCSERGSTRUCT = (21592);
	public static final int SIOCGIFMEM = (35103);
	public static final int O_CREAT = (00100);
	public static final int SIOCADDMULTI = (35121);
	public static final int TIOCPKT = (21536);
	public static final int SIOCDELMULTI = (35122);
	public static final int TIOCGETD = (21540);
	public static final int S_IXUSR = (0100);
	public static final int TIOCSERSWILD = (21589);
	public static final int TIOCSERGWILD = (21588);
	public static final int SIOCSIFHWBROADCAST = (35127);
	public static final int SIOCSIFMEM = (35104);
	public static final int S_IFREG = (32768);
	public static final int TIOCSERGETLSR = (21593);
	public static final int S_IRUSR = (0400);
	public static final int S_ISGID = (02000);
	/**
	 * _IOFBF, _IOLBF and _IONBF (0, 1, 2) select full, line or no buffering in setvbuf.
	 */
	public static final int _IOLBF = (1);
	public static final int O_NDELAY = (04000);
	public static final int _IONBF = (2);
	public static final int _SYS_STAT_H = (1);
	public static final int F_SETOWN = (8);
	public static final int TIOCSERCONFIG = (21587);
	public static final int POSIX_FADV_NORMAL = (0);
	public static final int TIOCSETD = (21539);
	public static final int SIOCGIFBRDADDR = (35097);
	public static final int SIOCSIFBRDADDR = (35098);
	public static final int TIOCGRS485 = (21550);
	public static final int TIOCSSOFTCAR = (21530);
	public static final int POSIX_FADV_WILLNEED = (3);
	public static final int SIOCSIFNETMASK = (35100);
	public static final int TIOCINQ = (21531);
	public static final int _MKNOD_VER = (0);
	public static final int SIOCGIFMAP = (35184);
	public static final int _IOFBF = (0);

	/**
	 * The single vararg is usually an int or a pointer to a struct, depending on the request. A
	 * result of -1 means failure, and the errno JNA kept from this call can be read with
	 * Native.getLastError().
	 */
	public int ioctl(int fd, int request, Object... varargs);
	/**
	 * The Pointer overloads expect a NUL-terminated string already in native memory; the String
	 * overloads let JNA copy the Java string into a temporary native buffer for the duration of
	 * the call.
	 */
	@Deprecated
	public int stat(Pointer __path, stat __statbuf);
	public int stat(String __path, stat __statbuf);
	public int fstat(int __fd, stat __statbuf);
	@Deprecated
	public int fstatat(int __fd, Pointer __filename, stat __statbuf, int __flag);
	/**
	 * With AT_SYMLINK_NOFOLLOW in __flag this behaves like lstat; with AT_FDCWD as __fd, a
	 * relative name resolves like stat.
	 */
	public int fstatat(int __fd, String __filename, stat __statbuf, int __flag);
	@Deprecated
	public int lstat(Pointer __path, stat __statbuf);
	public int lstat(String __path, stat __statbuf);
	@Deprecated
	public int chmod(Pointer __file, int __mode);
	public int chmod(String __file, int __mode);
	@Deprecated
	public int lchmod(Pointer path, int mode);
	public int lchmod(String path, int mode);
	public int fchmod(int fd, int mode);
	@Deprecated
	public int fchmodat(int fd, Pointer file, int mode, int flag);
	public int fchmodat(int fd, String file, int mode, int flag);
	/**
	 * Returns the previous mask. mkdir, open and mknod clear the masked bits from their mode, so
	 * mkdir with 0777 under umask 022 creates 0755.
	 */
	public int umask(int mask);
	@Deprecated
	public int mkdir(Pointer __path, int __mode);
	public int mkdir(String __path, int __mode);
	@Deprecated
	public int mkdirat(int __fd, Pointer __path, int __mode);
	public int mkdirat(int __fd, String __path, int __mode);
	@Deprecated
	public int mknod(Pointer __path, int __mode, int __dev);
	public int mknod(String __path, int __mode, int __dev);
	@Deprecated
	public int mknodat(int __fd, Pointer __path, int __mode, int __dev);
	public int mknodat(int __fd, String __path, int __mode, int __dev);
	@Deprecated
	public int mkfifo(Pointer __path, int __mode);
	public int mkfifo(String __path, int __mode);
	@Deprecated
	public int mkfifoat(int __fd, Pointer __path, int __mode);
	public int mkfifoat(int __fd, String __path, int __mode);
	@Deprecated
	public int utimensat(int __fd, Pointer __path, Pointer __times, int __flags);
	/** __times wraps native memory that holds both timespec structs (access, then modification). */
	public int utimensat(int __fd, String __path, timespec __times, int __flags);
	@Deprecated
	public int futimens(int __fd, Pointer __times);
	public int futimens(int __fd, timespec __times);
	/**
	 * The __ prefixed stat and mknod functions take a structure-version number first; __xmknod and
	 * __xmknodat expect _MKNOD_VER there.
	 */
	public int __fxstat(int __ver, int __fildes, stat __stat_buf);
	@Deprecated
	public int __xstat(int __ver, Pointer __filename, stat __stat_buf);
	public int __xstat(int __ver, String __filename, stat __stat_buf);
	@Deprecated
	public int __lxstat(int __ver, Pointer __filename, stat __stat_buf);
	public int __lxstat(int __ver, String __filename, stat __stat_buf);
	@Deprecated
	public int __fxstatat(int __ver, int __fildes, Pointer __filename, stat __stat_buf, int __flag);
	public int __fxstatat(int __ver, int __fildes, String __filename, stat __stat_buf, int __flag);
	@Deprecated
	public int __xmknod(int __ver, Pointer __path, int __mode, LongByReference __dev);
	/**
	 * __dev points at the device number, which the native function reads through this pointer
	 * rather than receiving by value.
	 */
	public int __xmknod(int __ver, String __path, int __mode, LongBuffer __dev);
	@Deprecated
	public int __xmknodat(int __ver, int __fd, Pointer __path, int __mode, LongByReference __dev);
	public int __xmknodat(int __ver, int __fd, String __path, int __mode, LongBuffer __dev);
	public int cfgetospeed(termios __termios_p);
	public int cfgetispeed(termios __termios_p);
	/**
	 * The cf* setters change only the struct in memory; nothing reaches the terminal until
	 * tcsetattr is called.
	 */
	public int cfsetospeed(termios __termios_p, int __speed);
	public int cfsetispeed(termios __termios_p, int __speed);
	public int cfsetspeed(termios __termios_p, int __speed);
	public int tcgetattr(int __fd, termios __termios_p);
	/**
	 * Returns 0 on success; C allows this to succeed even when only some of the requested changes
	 * were applied, so reading the settings back with tcgetattr confirms the result.
	 */
	public int tcsetattr(int __fd, int __optional_actions, termios __termios_p);
	public void cfmakeraw(termios __termios_p);
	public int tcsendbreak(int __fd, int __duration);
	public int tcdrain(int __fd);
	public int tcflush(int __fd, int __queue_selector);
	public int tcflow(int __fd, int __action);
	@Deprecated
	public int remove(Pointer __filename);
	public int remove(String __filename);
	@Deprecated
	public int rename(Pointer __old, Pointer __new);
	public int rename(String __old, String __new);
	@Deprecated
	public int renameat(int __oldfd, Pointer __old, int __newfd, Pointer __new);
	public int renameat(int __oldfd, String __old, int __newfd, String __new);
	/**
	 * The stream refers to a file that has no name on disk, and the file goes away once the stream
	 * is closed.
	 */
	public _IO_FILE tmpfile();
	@Deprecated
	public Pointer tmpnam(Pointer __s);
	/**
	 * tmpnam writes the generated name into __s, so the buffer needs room for the whole name and
	 * its terminating NUL.
	 */
	public Pointer tmpnam(ByteBuffer __s);
	@Deprecated
	public Pointer tmpnam_r(Pointer __s);
	public Pointer tmpnam_r(ByteBuffer __s);
	@Deprecated
	public Pointer tempnam(Pointer __dir, Pointer __pfx);
	public Pointer tempnam(String __dir, String __pfx);
	/**
	 * After fclose the handle must not be passed to any other stream function, even when fclose
	 * reports an error.
	 */
	public int fclose(_IO_FILE __stream);
	public int fflush(_IO_FILE __stream);
	public int fflush_unlocked(_IO_FILE __stream);
	@Deprecated
	public _IO_FILE fopen(Pointer __filename, Pointer __modes);
	public _IO_FILE fopen(String __filename, String __modes);
	@Deprecated
	public _IO_FILE freopen(Pointer __filename, Pointer __modes, _IO_FILE __stream);
	public _IO_FILE freopen(String __filename, String __modes, _IO_FILE __stream);
	@Deprecated
	public _IO_FILE fdopen(int __fd, Pointer __modes);
	public _IO_FILE fdopen(int __fd, String __modes);
	@Deprecated
	public _IO_FILE fmemopen(Pointer __s, NativeSize len, Pointer modes);
	public _IO_FILE fmemopen(Pointer __s, NativeSize len, String modes);
	/**
	 * C updates *__bufloc and *__sizeloc on each fflush and on fclose, and the caller frees the
	 * buffer after closing.
	 */
	public _IO_FILE open_memstream(PointerByReference __bufloc, NativeSizeByReference __sizeloc);
	@Deprecated
	public void setbuf(_IO_FILE __stream, Pointer __buf);
	/**
	 * The buffer's memory is used by the stream until it is closed, so it must stay allocated and
	 * at least BUFSIZ bytes long for that whole time.
	 */
	public void setbuf(_IO_FILE __stream, ByteBuffer __buf);
	@Deprecated
	public int setvbuf(_IO_FILE __stream, Pointer __buf, int __modes, NativeSize __n);
	/**
	 * Must be called before any other operation on the stream; returns nonzero if the mode or size
	 * is rejected.
	 */
	public int setvbuf(_IO_FILE __stream, ByteBuffer __buf, int __modes, NativeSize __n);
	@Deprecated
	public void setbuffer(_IO_FILE __stream, Pointer __buf, NativeSize __size);
	public void setbuffer(_IO_FILE __stream, ByteBuffer __buf, NativeSize __size);
	public void setlinebuf(_IO_FILE __stream);
	@Deprecated
	public int fprintf(_IO_FILE __stream, Pointer __format, Object... varargs);
	/**
	 * JNA converts each vararg from its Java type, with float promoted to double, so every
	 * conversion in the format has to match the type of the Java argument in its position.
	 */
	public int fprintf(_IO_FILE __stream, String __format, Object... varargs);
	@Deprecated
	public int printf(Pointer __format, Object... varargs);
	public int printf(String __format, Object... varargs);
	@Deprecated
	public int sprintf(Pointer __s, Pointer __format, Object... varargs);
	public int sprintf(ByteBuffer __s, String __format, Object... varargs);
	@Deprecated
	public int vfprintf(_IO_FILE s, Pointer format, __gnuc_va_list arg);
	public int vfprintf(_IO_FILE s, String format, __gnuc_va_list arg);
	@Deprecated
	public int vprintf(Pointer format, __gnuc_va_list arg);
	public int vprintf(String format, __gnuc_va_list arg);
	@Deprecated
	public int vsprintf(Pointer s, Pointer format, __gnuc_va_list arg);
	public int vsprintf(ByteBuffer s, String format, __gnuc_va_list arg);
	@Deprecated
	public int snprintf(Pointer __s, NativeSize __maxlen, Pointer __format, Object... varargs);
	/**
	 * Writes at most __maxlen bytes, including the NUL, and returns the length the full output
	 * needed. With __maxlen 8 and the text "hello world", the buffer holds "hello w" and the
	 * result is 11, so any result of __maxlen or more means the output was cut short.
	 */
	public int snprintf(ByteBuffer __s, NativeSize __maxlen, String __format, Object... varargs);
	@Deprecated
	public int vsnprintf(Pointer s, NativeSize maxlen, Pointer format, __gnuc_va_list arg);
	public int vsnprintf(ByteBuffer s, NativeSize maxlen, String format, __gnuc_va_list arg);
	@Deprecated
	public int vdprintf(int fd, Pointer fmt, __gnuc_va_list arg);
	public int vdprintf(int fd, String fmt, __gnuc_va_list arg);
	@Deprecated
	public int dprintf(int fd, Pointer fmt, Object... varargs);
	public int dprintf(int fd, String fmt, Object... varargs);
	@Deprecated
	public int fscanf(_IO_FILE __stream, Pointer __format, Object... varargs);
	public int fscanf(_IO_FILE __stream, String __format, Object... varargs);
	@Deprecated
	public int scanf(Pointer format, Object... varargs);
	public int scanf(String format, Object... varargs);
	@Deprecated
	public int sscanf(Pointer __s, Pointer __format, Object... varargs);
	public int sscanf(String __s, String __format, Object... varargs);
	@Deprecated
	public int __isoc99_fscanf(_IO_FILE __stream, Pointer __format, Object... varargs);
	/**
	 * The __isoc99_ names are the symbols glibc exports for its C99-conforming scanf family; they
	 * take the same arguments as the plain versions.
	 */
	public int __isoc99_fscanf(_IO_FILE __stream, String __format, Object... varargs);
	@Deprecated
	public int __isoc99_scanf(Pointer format, Object... varargs);
	public int __isoc99_scanf(String format, Object... varargs);
	@Deprecated
	public int __isoc99_sscanf(Pointer s, Pointer format, Object... varargs);
	public int __isoc99_sscanf(String s, String format, Object... varargs);
	@Deprecated
	public int vfscanf(_IO_FILE s, Pointer format, __gnuc_va_list arg);
	public int vfscanf(_IO_FILE s, String format, __gnuc_va_list arg);
	@Deprecated
	public int vscanf(Pointer format, __gnuc_va_list arg);
	public int vscanf(String format, __gnuc_va_list arg);
	@Deprecated
	public int vsscanf(Pointer s, Pointer format, __gnuc_va_list arg);
	public int vsscanf(String s, String format, __gnuc_va_list arg);
	@Deprecated
	public int __isoc99_vfscanf(_IO_FILE s, Pointer format, __gnuc_va_list arg);
	public int __isoc99_vfscanf(_IO_FILE s, String format, __gnuc_va_list arg);
	@Deprecated
	public int __isoc99_vscanf(Pointer format, __gnuc_va_list arg);
	public int __isoc99_vscanf(String format, __gnuc_va_list arg);
	@Deprecated
	public int __isoc99_vsscanf(Pointer s, Pointer format, __gnuc_va_list arg);
	public int __isoc99_vsscanf(String s, String format, __gnuc_va_list arg);
	/**
	 * Returns an int so that EOF (-1) stays distinct from every byte value 0 to 255; narrowing it
	 * to a byte first would turn byte 255 into EOF.
	 */
	public int fgetc(_IO_FILE __stream);
	public int getc(_IO_FILE __stream);
	public int getchar();
	/**
	 * The _unlocked variants skip the stream's internal lock, so callers must hold it through
	 * flockfile or use the stream from one thread only.
	 */
	public int getc_unlocked(_IO_FILE __stream);
	public int getchar_unlocked();
	public int fgetc_unlocked(_IO_FILE __stream);
	public int fputc(int __c, _IO_FILE __stream);
	public int putc(int __c, _IO_FILE __stream);
	public int putchar(int __c);
	public int fputc_unlocked(int __c, _IO_FILE __stream);
	public int putc_unlocked(int __c, _IO_FILE __stream);
	public int putchar_unlocked(int __c);
	/**
	 * Reads an int with its raw in-memory size and byte order; use feof or ferror to tell a stored
	 * -1 apart from an error.
	 */
	public int getw(_IO_FILE __stream);
	public int putw(int __w, _IO_FILE __stream);
	@Deprecated
	public Pointer fgets(Pointer __s, int __n, _IO_FILE __stream);
	public Pointer fgets(ByteBuffer __s, int __n, _IO_FILE __stream);
	@Deprecated
	public Pointer gets(Pointer __s);
	public Pointer gets(ByteBuffer __s);
	/**
	 * If *lineptr is NULL and *n is 0, C allocates the buffer; later calls grow it with realloc
	 * and update both. The result is the number of bytes read, delimiter included, or -1 at end of
	 * file or on error.
	 */
	public int __getdelim(PointerByReference lineptr, NativeSizeByReference n, int delimiter, _IO_FILE stream);
	public int getdelim(PointerByReference lineptr, NativeSizeByReference n, int delimiter, _IO_FILE stream);
	public int getline(PointerByReference lineptr, NativeSizeByReference n, _IO_FILE stream);
	@Deprecated
	public int fputs(Pointer __s, _IO_FILE __stream);
	public int fputs(String __s, _IO_FILE __stream);
	@Deprecated
	public int puts(Pointer __s);
	public int puts(String __s);
	public int ungetc(int __c, _IO_FILE __stream);
	/**
	 * Counts whole items, not bytes: with __size 4 and __n 10, reading 38 bytes before end of file
	 * returns 9. Use feof and ferror to find out why the count came up short.
	 */
	public NativeSize fread(Pointer __ptr, NativeSize __size, NativeSize __n, _IO_FILE __stream);
	public NativeSize fwrite(Pointer __ptr, NativeSize __size, NativeSize __n, _IO_FILE __stream);
	public NativeSize fread_unlocked(Pointer ptr, NativeSize size, NativeSize n, _IO_FILE stream);
	public NativeSize fwrite_unlocked(Pointer ptr, NativeSize size, NativeSize n, _IO_FILE stream);
	/**
	 * __off is an int here, so the reachable offsets are limited to the range of int; whence takes
	 * SEEK_SET, SEEK_CUR or SEEK_END.
	 */
	public int fseek(_IO_FILE __stream, int __off, int __whence);
	public int ftell(_IO_FILE __stream);
	public void rewind(_IO_FILE __stream);
	public int fseeko(_IO_FILE stream, int off, int whence);
	public int ftello(_IO_FILE stream);
	/**
	 * __pos points at native memory sized for fpos_t; only a value filled by fgetpos may be passed
	 * to fsetpos.
	 */
	public int fgetpos(_IO_FILE __stream, Pointer __pos);
	public int fsetpos(_IO_FILE __stream, Pointer __pos);
	/**
	 * Resets both the end-of-file and error indicators; they stay set until this call, rewind or a
	 * successful seek.
	 */
	public void clearerr(_IO_FILE __stream);
	public int feof(_IO_FILE __stream);
	public int ferror(_IO_FILE __stream);
	public void clearerr_unlocked(_IO_FILE stream);
	public int feof_unlocked(_IO_FILE stream);
	public int ferror_unlocked(_IO_FILE stream);
	@Deprecated
	public void perror(Pointer __s);
	public void perror(String __s);
	/**
	 * The descriptor stays owned by the stream, so close the stream with fclose, not the
	 * descriptor.
	 */
	public int fileno(_IO_FILE __stream);
	public int fileno_unlocked(_IO_FILE stream);
	@Deprecated
	public _IO_FILE popen(Pointer __command, Pointer __modes);
	public _IO_FILE popen(String __command, String __modes);
	/**
	 * Waits for the command to finish and returns its wait status, not a plain exit code; returns
	 * -1 if waiting fails.
	 */
	public int pclose(_IO_FILE __stream);
	@Deprecated
	public Pointer ctermid(Pointer __s);
	public Pointer ctermid(ByteBuffer __s);
	/**
	 * Each flockfile needs a matching funlockfile. ftrylockfile returns 0 when it took the lock
	 * and nonzero instead of blocking.
	 */
	public void flockfile(_IO_FILE __stream);
	public int ftrylockfile(_IO_FILE __stream);
	public void funlockfile(_IO_FILE __stream);
	/**
	 * The vararg depends on cmd: F_SETFL takes new flags, F_SETFD takes FD_CLOEXEC, and F_GETFL
	 * takes none.
	 */
	public int fcntl(int fd, int cmd, Object... varargs);
	@Deprecated
	public int open(Pointer __file, int __oflag, Object... varargs);
	/**
	 * When __oflag includes O_CREAT or the mode varargs must supply the permission bits; the
	 * result is the new descriptor, or -1 with errno set.
	 */
	public int open(String __file, int __oflag, Object... varargs);
	@Deprecated
	public int openat(int __fd, Pointer __file, int __oflag, Object... varargs);
	public int openat(int __fd, String __file, int __oflag, Object... varargs);
	@Deprecated
	public int creat(Pointer __file, int __mode);
	/**
	 * Same as open with O_CREAT|O_WRONLY|O_TRUNC, which is 64|1|512 = 577.
	 */
	public int creat(String __file, int __mode);
	/**
	 * A len of 0 covers everything from the current file offset to the end of the file, however
	 * far the file grows.
	 */
	public int lockf(int fd, int cmd, int len);
	/**
	 * Returns an error number directly rather than -1 with errno set, so any nonzero result is the
	 * failure code itself.
	 */
	public int posix_fadvise(int fd, int offset, int len, int advise);
	/**
	 * Like posix_fadvise, returns 0 or an error number; on success, writes in the range offset to
	 * offset+len do not fail for lack of space.
	 */
	public int posix_fallocate(int fd, int offset, int len);



}
