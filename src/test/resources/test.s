# script used by ScriptReaderTest
main:
t.log "a b" -1 true   # three arguments
t.block
t.log "\"q\"" 2 false
t.get 2
if = 2 two
t.log "not two" 0 false
end
two:
t.is false
if != false three
goto done
three:
t.log "three" 0 false
done:
t.log "done" 0 false
end
