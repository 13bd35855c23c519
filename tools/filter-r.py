#!/usr/bin/env python3
"""Shrink library R classes: aapt --extra-packages writes the full merged R for every library
package; keep only the symbols each AAR lists in its R.txt (values taken from the merged R, so ids
and styleable indexes stay consistent).  usage: filter-r.py APP_R_JAVA EXPLODED_AAR_DIR OUT_DIR"""
import os,re,sys,glob,collections
app_r,xdir,out=sys.argv[1:4]
decl={}; cls=None; cur=None
for line in open(app_r):
    m=re.match(r'\s*public static final class (\w+) \{',line)
    if m: cls=m.group(1); continue
    if cur is not None:
        cur.append(line)
        if ';' in line: decl[key]=''.join(cur); cur=None
        continue
    m=re.match(r'\s*public static final int(?:\[\])? (\w+)\s*=',line)
    if m and cls:
        key=(cls,m.group(1))
        if ';' in line: decl[key]=line
        else: cur=[line]
want=collections.defaultdict(set)
for d in glob.glob(os.path.join(xdir,'*')):
    rtxt=os.path.join(d,'R.txt'); man=os.path.join(d,'AndroidManifest.xml')
    if not (os.path.isfile(rtxt) and os.path.isfile(man)): continue
    m=re.search(r'package="([^"]+)"',open(man,encoding='utf-8',errors='replace').read())
    if not m: continue
    for l in open(rtxt):
        p=l.split()
        if len(p)>=3: want[m.group(1)].add((p[1],p[2]))
n=0
for pkg,syms in want.items():
    byc=collections.defaultdict(list)
    for c,name in sorted(syms):
        if (c,name) in decl: byc[c].append(decl[(c,name)])
    if not byc: continue
    pd=os.path.join(out,*pkg.split('.')); os.makedirs(pd,exist_ok=True)
    with open(os.path.join(pd,'R.java'),'w') as f:
        f.write(f"package {pkg};\n\npublic final class R {{\n")
        for c in sorted(byc):
            f.write(f"    public static final class {c} {{\n{''.join(byc[c])}    }}\n")
        f.write("}\n")
    n+=1
print(f"filter-r: wrote R.java for {n} library packages")
