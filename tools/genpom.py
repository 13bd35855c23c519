#!/usr/bin/env python3
"""Dev-time helper: writes the <dependencies> block of pom.xml from closure-main.txt/closure-all.txt."""
import re
main={':'.join(l.split(':')[:2]) for l in open('closure-main.txt').read().split()}
rows=[]
for l in open('closure-all.txt').read().split():
    g,a,v,t=l.split(':')
    scope='' if f"{g}:{a}" in main else '<scope>test</scope>'
    typ='<type>aar</type>' if t=='aar' else ''
    # androidx: flatten (no transitive resolution); others keep their own transitive deps
    ex='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>' if g.startswith('androidx.') else ''
    rows.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{scope}{ex}</dependency>")
tpl=open('pom.tpl').read()
open('../pom.xml','w').write(tpl.replace('@DEPS@',"\n".join(rows)))
